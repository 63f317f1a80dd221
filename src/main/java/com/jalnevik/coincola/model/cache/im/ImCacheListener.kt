package com.jalnevik.coincola.model.cache.im

import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity

/**
 * Told about chat messages as they arrive.
 */
interface ImCacheListener {

    fun onMessageReceived(conversation: Conversation, message: MessageEntity)

    /**
     * A chat's details (its order stage...) changed.
     */
    fun onChatUpdated(chatId: String) {}
}
