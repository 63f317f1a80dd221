package com.jalnevik.coincola.event

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.notification.NotificationBean
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.UrlRouter
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import io.rong.message.FileMessage
import io.rong.message.ImageMessage
import io.rong.message.TextMessage

/**
 * Fans the IM client's events out to the app as local broadcasts: each message received (the
 * in-app banner and the unread counts) and each change of the connection (the order chat's
 * connection bar).
 */
class EventBus private constructor() {

    private val listeners = java.util.concurrent.CopyOnWriteArraySet<ImCacheListener>()

    /**
     * An ImCacheListener is told, on the main thread, of each message received.
     */
    fun register(subscriber: Any) {
        if (subscriber is ImCacheListener) listeners.add(subscriber)
    }

    fun unregister(subscriber: Any) {
        listeners.remove(subscriber)
    }

    /**
     * Starts listening to the IM client; called once, after the client is set up.
     */
    fun start() {
        RongIMClient.setOnReceiveMessageListener { message, _ ->
            onMessageReceived(message)
            false
        }
        RongIMClient.setConnectionStatusListener { status ->
            send(Intent(ACTION_CONNECTION_STATUS_CHANGED).putExtra("connection_status", status.ordinal))
        }
    }

    private fun onMessageReceived(message: Message) {
        val context = Utils.getContext()
        val content = when (val body = message.content) {
            is TextMessage -> body.content
            is ImageMessage -> context.getString(R.string.im_message_image)
            is FileMessage -> context.getString(R.string.im_message_file)
            else -> return
        }
        val redirect = UrlRouter.Builder().path("/otc/order").param("chat_id", message.targetId).build()
        val bean = NotificationBean(context.getString(R.string.im_message_new), content, redirect.toString())
        send(Intent(ACTION_MESSAGE_RECEIVED).putExtra("NotificationBean", bean))
        send(Intent(ACTION_UNREAD_CHANGED))
        val conversation = Conversation().apply { chatId = message.targetId }
        val entity = MessageEntity().apply {
            conversationId = message.targetId
            this.content = content
            sentTime = message.sentTime
        }
        Handler(Looper.getMainLooper()).post { listeners.forEach { it.onMessageReceived(conversation, entity) } }
    }

    private fun send(intent: Intent) {
        BroadcastUtils.send(Utils.getContext(), intent)
    }

    companion object {
        const val ACTION_MESSAGE_RECEIVED = "broadcast_message_received"
        const val ACTION_UNREAD_CHANGED = "broadcast_unread_changed"
        const val ACTION_CONNECTION_STATUS_CHANGED = "broadcast_im_connection_status_changed"

        @JvmStatic
        val instance: EventBus by lazy { EventBus() }
    }
}
