package com.jalnevik.coincola.presenter.zendesk

import com.zopim.android.sdk.api.ChatApi
import com.zopim.android.sdk.api.ZopimChatApi
import com.zopim.android.sdk.data.observers.ChatItemsObserver
import com.zopim.android.sdk.data.observers.ConnectionObserver
import com.zopim.android.sdk.model.Account
import com.zopim.android.sdk.model.Connection
import com.zopim.android.sdk.model.items.AgentTyping
import com.zopim.android.sdk.model.items.RowItem
import java.io.File

/**
 * One Zopim chat session bound to the data source that shows it: what the visitor sends goes to
 * the session, what the session shows is read and followed on the data source.
 */
class ChatSessionHelper private constructor(
    private val chatApi: ChatApi,
    private val dataSource: ZopimChatApi.DataSource
) {
    private var chatLogObserver: ChatItemsObserver? = null
    private var connectionObserver: ConnectionObserver? = null

    val account: Account get() = dataSource.account

    val agentTyping: AgentTyping get() = dataSource.agentTyping

    val chatLog: Map<String, RowItem> get() = dataSource.chatLog

    val isConnected: Boolean get() = dataSource.connection.status == Connection.Status.CONNECTED

    fun send(message: String) = chatApi.send(message)

    fun send(file: File) = chatApi.send(file)

    /**
     * Follows the chat log and the connection until stopObserving; a second call replaces the
     * first one's callbacks. They may come on any thread.
     */
    fun observe(onChatLog: (Map<String, RowItem>) -> Unit, onConnection: (connected: Boolean) -> Unit) {
        stopObserving()
        chatLogObserver = ChatItemsObserver { onChatLog(it) }.also(dataSource::addChatLogObserver)
        connectionObserver = ConnectionObserver { onConnection(it.status == Connection.Status.CONNECTED) }
            .also(dataSource::addConnectionObserver)
    }

    fun stopObserving() {
        chatLogObserver?.let(dataSource::deleteChatLogObserver)
        connectionObserver?.let(dataSource::deleteConnectionObserver)
        chatLogObserver = null
        connectionObserver = null
    }

    companion object {
        @JvmStatic
        fun create(chatApi: ChatApi, dataSource: ZopimChatApi.DataSource): ChatSessionHelper =
            ChatSessionHelper(chatApi, dataSource)
    }
}
