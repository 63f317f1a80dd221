package com.jalnevik.coincola.event

import android.content.Intent
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.chat.ImageMessageContent
import com.jalnevik.coincola.bean.otc.chat.MessageContentType
import com.jalnevik.coincola.bean.otc.chat.MessageType
import com.jalnevik.coincola.bean.otc.notification.NotificationBean
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.UrlRouter
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import io.rong.message.FileMessage
import io.rong.message.ImageMessage
import io.rong.message.TextMessage
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Fans the IM client's events out to the app as local broadcasts: each message received (the
 * in-app banner and the unread counts) and each change of the connection (the order chat's
 * connection bar).
 */
class EventBus private constructor() {

    private val listeners = java.util.concurrent.CopyOnWriteArraySet<ImCacheListener>()

    private val scope = MainScope()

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
        val body = message.content
        val content = when (body) {
            is TextMessage -> body.content
            is ImageMessage -> context.getString(R.string.im_message_image)
            is FileMessage -> context.getString(R.string.im_message_file)
            else -> return
        }
        // The sender's app names the chat in the extra; without one, the sender's IM id stands for it.
        val chatId = runCatching { JSONObject(body.extra).getString("chat_id") }.getOrDefault(message.targetId)
        val redirect = UrlRouter.Builder().path("/otc/order").param("chat_id", chatId).build()
        val bean = NotificationBean(context.getString(R.string.im_message_new), content, redirect.toString())
        send(Intent(ACTION_MESSAGE_RECEIVED).putExtra("NotificationBean", bean))
        send(Intent(ACTION_UNREAD_CHANGED))
        val entity = MessageEntity().apply {
            uid = message.uId
            // The service's own notices (an order's move...) come in a SYSTEM conversation; their extra says what happened.
            if (message.conversationType == io.rong.imlib.model.Conversation.ConversationType.SYSTEM) {
                type = MessageType.SYSTEM
                roleType = MessageType.SYSTEM
            }
            extra = body.extra
            contentType = if (body is ImageMessage) MessageContentType.IMAGE else MessageContentType.TEXT
            this.content = if (body is ImageMessage) JsonUtils.toJson(ImageMessageContent(body)) else content
            sentTime = message.sentTime
            receivedTime = System.currentTimeMillis()
        }
        scope.launch {
            // A message of a chat kept here joins its history.
            val conversation = ImCache.instance.getConversation(chatId)
            entity.conversationId = conversation?.id ?: chatId
            if (conversation != null) ImCache.instance.save(entity)
            val target = conversation ?: Conversation().apply { this.chatId = chatId }
            listeners.forEach { it.onMessageReceived(target, entity) }
        }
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
