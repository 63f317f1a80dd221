/*
 * Sending and connection status follow separate paths. For a send, sendMessage fills in the
 * entity, ImCache stores it, and the callback is told. A coroutine on the hub's main-thread scope
 * then looks up the peer's IM id, builds the IM content with content(), and sends it. The outcome
 * is stored again through updateMessage, and failed() is the one failure path for both the lookup
 * and the send. For status, a broadcast receiver is registered only while a listener is set, and
 * each broadcast is passed on to that listener. Callers share one instance through getInstance.
 */
package com.jalnevik.coincola.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.chat.FileMessageContent
import com.jalnevik.coincola.bean.otc.chat.ImageMessageContent
import com.jalnevik.coincola.bean.otc.chat.MessageContentType
import com.jalnevik.coincola.bean.otc.chat.MessageDirection
import com.jalnevik.coincola.bean.otc.chat.MessageSendState
import com.jalnevik.coincola.event.EventBus
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.utils.BroadcastUtils
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent
import io.rong.message.FileMessage
import io.rong.message.ImageMessage
import io.rong.message.TextMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import io.rong.imlib.model.Conversation as ImConversation

/**
 * The chat screens' way to the IM client: the connection's status, told to one listener as it
 * changes (from EventBus's broadcast), and sending a chat message: it is stored in ImCache, then
 * sent to the peer's IM id, and its send state is stored again with the outcome.
 */
class ImSdkHub private constructor() {

    /**
     * SupervisorJob stops one failed send from cancelling the scope's other sends.
     * Dispatchers.Main runs send(), and so the callbacks started from it, on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Only looks up IM ids, which keeps no state.
     */
    private val repository = ImRepository()

    /**
     * This is null exactly while statusReceiver is unregistered, because setConnectionListener
     * changes both together.
     */
    private var listener: ImConnectionListener? = null

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast carries the status as an enum ordinal. When the extra is missing, the
            // default is the current status's ordinal, so the listener is simply told the live
            // status.
            val status = RongIMClient.ConnectionStatusListener.ConnectionStatus.values()[
                intent.getIntExtra("connection_status", connectionStatus.ordinal)
            ]
            listener?.onConnectionStatusChanged(status)
        }
    }

    /**
     * This reads the client live on every access; nothing is cached.
     */
    val connectionStatus: RongIMClient.ConnectionStatusListener.ConnectionStatus
        get() = RongIMClient.getInstance().currentConnectionStatus

    /**
     * The listener replaces the one before; null stops telling.
     */
    fun setConnectionListener(listener: ImConnectionListener?) {
        val context = Utils.getContext()
        // The receiver is registered only on a change from no listener to a listener, and
        // unregistered only on the reverse change. Swapping one listener for another keeps the
        // same registration, so the receiver is never registered twice.
        if (this.listener == null && listener != null) {
            BroadcastUtils.register(context, statusReceiver, EventBus.ACTION_CONNECTION_STATUS_CHANGED)
        } else if (this.listener != null && listener == null) {
            BroadcastUtils.unregister(context, statusReceiver)
        }
        this.listener = listener
    }

    /**
     * Sends one of the signed-in user's messages (its content_type says what content holds) to the
     * peer of the conversation.
     */
    fun sendMessage(conversation: Conversation, message: MessageEntity, callback: ImSendCallback) {
        // These fields are stamped before the save, so the stored row is already an outgoing,
        // read, SENDING message. createdAt uses the device clock; the server's sentTime is added
        // only on success.
        message.conversationId = conversation.id
        message.direction = MessageDirection.SEND
        message.read = true
        message.createdAt = System.currentTimeMillis()
        message.sendState = MessageSendState.SENDING
        // The send starts only inside the save callback, so the entity that later updates change
        // is the saved one, which holds its id.
        ImCache.instance.save(message) { saved ->
            callback.onSaveSent(saved)
            scope.launch { send(conversation, saved, callback) }
        }
    }

    private suspend fun send(conversation: Conversation, message: MessageEntity, callback: ImSendCallback) {
        // If the peer's IM id can't be found, nothing is sent. The message is stored as FAILED and
        // reported with RC_NET_UNAVAILABLE.
        val targetId = try {
            repository.getImIdByUserId(conversation.userId)
        } catch (e: Exception) {
            Logger.e(TAG, "no IM id for %s: %s", conversation.userId, e.message)
            failed(message, RongIMClient.ErrorCode.RC_NET_UNAVAILABLE, callback)
            return
        }
        val (content, pushContent) = content(message)
        // The push lets the peer's notification open this chat; the extra tells the peer's app which chat it joins.
        val pushData = JSONObject().put("chat_id", conversation.chatId).toString()
        // The content's extra is the same string as the push data, so both the push and the
        // message carry the chat_id.
        content.extra = pushData
        RongIMClient.getInstance().sendMessage(
            Message.obtain(targetId, ImConversation.ConversationType.PRIVATE, content),
            pushContent,
            pushData,
            object : RongIMClient.ISendMessageCallback {
                // Nothing is needed here, because the message was already stored as SENDING.
                override fun onAttached(sent: Message) {
                }

                // The server-assigned uId and sentTime are written to the entity before it is
                // stored as SUCCESS.
                override fun onSuccess(sent: Message) {
                    message.uid = sent.uId
                    message.sentTime = sent.sentTime
                    message.sendState = MessageSendState.SUCCESS
                    ImCache.instance.updateMessage(message)
                    callback.onSendSuccess(message)
                }

                override fun onError(sent: Message, errorCode: RongIMClient.ErrorCode) {
                    failed(message, errorCode, callback)
                }
            })
    }

    /**
     * For example, a lookup failure reaches onSendError as RC_NET_UNAVAILABLE's value and the name
     * "RC_NET_UNAVAILABLE".
     */
    private fun failed(message: MessageEntity, errorCode: RongIMClient.ErrorCode, callback: ImSendCallback) {
        message.sendState = MessageSendState.FAILED
        ImCache.instance.updateMessage(message)
        callback.onSendError(message, errorCode.value, errorCode.name)
    }

    /**
     * The IM content of the message and the text of the peer's push notification.
     */
    private fun content(message: MessageEntity): Pair<MessageContent, String> {
        val context = Utils.getContext()
        // IMAGE and FILE messages hold their fields as JSON in content, and their push text is a
        // localized label. Any other type is sent as text, and its push shows the text itself.
        return when (message.contentType) {
            MessageContentType.IMAGE -> {
                val image = JsonUtils.mapper.readValue(message.content, ImageMessageContent::class.java)
                ImageMessage(image.thumbUri, image.localUri, image.remoteUri) to
                    context.getString(R.string.im_message_image)
            }
            MessageContentType.FILE -> {
                val file = JsonUtils.mapper.readValue(message.content, FileMessageContent::class.java)
                FileMessage(file.name, file.size, file.type, file.remoteUrl, file.localPath) to
                    context.getString(R.string.im_message_file)
            }
            else -> TextMessage.obtain(message.content) to message.content
        }
    }

    companion object {
        private const val TAG = "cc-im"

        /**
         * The by lazy delegate is synchronized by default, so concurrent first calls still create
         * one hub.
         */
        private val hub: ImSdkHub by lazy { ImSdkHub() }

        @JvmStatic
        fun getInstance(): ImSdkHub = hub
    }
}
