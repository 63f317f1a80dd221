/*
 * Room row linked to its conversation's id, and uniquely keyed by uid besides the generated id.
 */
package com.jalnevik.coincola.model.db.otc;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One chat message; the table is the one the version 5 migration builds.
 */
@Entity(tableName = "otc_message",
        foreignKeys = @ForeignKey(entity = Conversation.class, parentColumns = "id", childColumns = "conversation_id"),
        indices = {@Index("conversation_id"), @Index("id"), @Index(value = "uid", unique = true)})
public class MessageEntity {
    // Left at 0, insertMessage gets a new id and returns it.
    @PrimaryKey(autoGenerate = true)
    public long id;
    // Unique: inserting a second message with this uid replaces the stored row under REPLACE.
    public String uid;
    @ColumnInfo(name = "conversation_id")
    public String conversationId;
    public int direction;
    public String type;
    @ColumnInfo(name = "role_type")
    public String roleType;
    @ColumnInfo(name = "content_type")
    public String contentType;
    public String content;
    public String extra;
    // Set for whole conversations at once by markMessagesRead.
    public boolean read;
    // getMessages sorts on this, then on id to break ties.
    @ColumnInfo(name = "created_at")
    public long createdAt;
    @ColumnInfo(name = "sent_time")
    public long sentTime;
    @ColumnInfo(name = "received_time")
    public long receivedTime;
    @ColumnInfo(name = "send_state")
    public int sendState;
}
