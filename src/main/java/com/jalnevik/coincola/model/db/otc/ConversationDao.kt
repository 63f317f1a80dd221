/*
 * Room suspend queries over two tables: otc_conversation, read whole and written by upsert, delete
 * or an unread_count reset, and otc_message, whose rows belong to a conversation through
 * conversation_id. clearUnread and markMessagesRead take the same ids but touch different tables
 * in separate statements.
 */
package com.jalnevik.coincola.model.db.otc

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert

/**
 * Queries on conversation.db; the chat cache runs them.
 */
@Dao
interface ConversationDao {

    @Query("SELECT * FROM otc_conversation")
    suspend fun getConversations(): List<Conversation>

    @Upsert
    suspend fun saveConversation(conversation: Conversation)

    /**
     * The message foreign key declares no cascade, so a conversation's rows in otc_message are not
     * removed with it; deleteMessages clears them.
     */
    @Delete
    suspend fun deleteConversation(conversation: Conversation)

    /**
     * An empty list matches no row.
     */
    @Query("UPDATE otc_conversation SET unread_count = 0 WHERE id IN (:ids)")
    suspend fun clearUnread(ids: List<String>)

    /** A message stored before (a resend) is stored again under its id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: MessageEntity): Long

    @Update
    suspend fun updateMessage(message: MessageEntity)

    @Query("UPDATE otc_message SET read = 1 WHERE conversation_id IN (:conversationIds)")
    suspend fun markMessagesRead(conversationIds: List<String>)

    @Query("DELETE FROM otc_message WHERE conversation_id = :conversationId")
    suspend fun deleteMessages(conversationId: String)

    /**
     * One page of a conversation's messages, newest first.
     */
    @Query("SELECT * FROM otc_message WHERE conversation_id = :conversationId ORDER BY created_at DESC, id DESC LIMIT :limit OFFSET :offset")
    suspend fun getMessages(conversationId: String, limit: Int, offset: Int): List<MessageEntity>
}
