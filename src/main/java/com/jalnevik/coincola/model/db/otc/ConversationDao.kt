package com.jalnevik.coincola.model.db.otc

import androidx.room.Dao

/**
 * Queries on conversation.db; the chat cache adds the ones it runs.
 */
@Dao
interface ConversationDao
