/*
 * Opens one Room database of conversations and their messages for the signed-in user, and upgrades
 * older schemas through a chain of migrations. initSession must run first with a non-empty user
 * id: it records the id and builds a UserSession, which getDatabase passes to Room as the Context
 * for the file "conversation.db". getDatabase builds the database on its first call and returns
 * the cached instance after that. release closes it and clears the instance, session and user id
 * together, so a later initSession can start over. All three fields are read and written inside
 * synchronized(this) on the companion.
 */
package com.jalnevik.coincola.model.db.otc

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.sdk.ErrorReporter

/**
 * Version 6 is the end of the migration chain below. When the file on disk is older, Room runs the
 * registered steps in order (from version 3: 3→4, 4→5, 5→6), and it fails to open the database if
 * no path exists.
 */
@Database(entities = [Conversation::class, MessageEntity::class], version = 6)
@TypeConverters(Converters::class)
abstract class ConversationDatabase : RoomDatabase() {

    /**
     * INSTANCE is built only while SESSION is non-null, and USER_ID records which user SESSION
     * belongs to.
     */
    companion object {
        @Volatile
        private var INSTANCE: ConversationDatabase? = null
        @Volatile
        private var SESSION: UserSession? = null
        @Volatile
        private var USER_ID: String? = null

        private val migration1to2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE otc_conversation ADD COLUMN stage_content TEXT")
                // SQLite needs a default to add a NOT NULL column, so existing rows get message_id
                // 0.
                database.execSQL("ALTER TABLE otc_message ADD COLUMN message_id INTEGER default 0 NOT NULL")
            }
        }

        private val migration2to3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE otc_conversation ADD COLUMN group_id TEXT")

                // SQLite's ALTER TABLE cannot change a primary key, so the message table is
                // rebuilt: copy the rows to a temporary table, drop the table, recreate it with
                // the new schema, then copy the rows back.
                database.execSQL("CREATE TEMPORARY TABLE msg_backup(id TEXT, message_id INTEGER, conversation_id TEXT, direction INTEGER, " +
                        "type TEXT, content_type TEXT, content TEXT, read INTEGER, created_at INTEGER, sent_time INTEGER, received_time INTEGER, " +
                        "send_state INTEGER)")
                database.execSQL("INSERT INTO msg_backup SELECT id, message_id, conversation_id, direction, type, content_type, " +
                        "content, read, created_at, sent_time, received_time, send_state FROM otc_message")
                database.execSQL("DROP TABLE otc_message")

                // Rows are now keyed on the pair (id, message_id), and the nullable role_type and
                // extra columns are added.
                database.execSQL("CREATE TABLE `otc_message` (`id` TEXT NOT NULL, `message_id` INTEGER NOT NULL, `conversation_id` TEXT, " +
                        "`direction` INTEGER NOT NULL, `type` TEXT, `role_type` TEXT, `content_type` TEXT, `content` TEXT, `extra` TEXT, " +
                        "`read` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `sent_time` INTEGER NOT NULL, `received_time` INTEGER NOT NULL, " +
                        "`send_state` INTEGER NOT NULL, PRIMARY KEY(`id`, `message_id`), FOREIGN KEY(`conversation_id`) " +
                        "REFERENCES `otc_conversation`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
                // This unique index still forbids two rows with the same id, whatever their
                // message_id.
                database.execSQL("CREATE UNIQUE INDEX `index_otc_message_id` ON `otc_message` (`id`)")
                database.execSQL("CREATE  INDEX `index_otc_message_conversation_id` ON `otc_message` (`conversation_id`)")
                // Columns are named because the new table has two more than the backup; role_type
                // and extra stay NULL in every copied row.
                database.execSQL("INSERT INTO otc_message(id, message_id, conversation_id, direction, type, content_type, content, read, " +
                        "created_at, sent_time, received_time, send_state) " +
                        "SELECT id, message_id, conversation_id, direction, type, content_type, content, read, created_at, sent_time, received_time, " +
                        "send_state FROM msg_backup")
                database.execSQL("DROP TABLE msg_backup")
            }
        }

        private val migration3to4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Once the unique index is gone, several rows may share an id as long as
                // message_id differs.
                database.execSQL("DROP INDEX `index_otc_message_id`")
                database.execSQL("CREATE INDEX `index_otc_message_message_id` ON `otc_message` (`message_id`)")
            }
        }

        private val migration4to5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE otc_conversation ADD COLUMN ad_id TEXT")

                // This backup leaves out message_id, so those values are lost in the rebuild.
                database.execSQL("CREATE TEMPORARY TABLE msg_backup(id TEXT, conversation_id TEXT, direction INTEGER, " +
                        "type TEXT, role_type TEXT, content_type TEXT, content TEXT, extra TEXT, read INTEGER, created_at INTEGER, sent_time INTEGER, received_time INTEGER, " +
                        "send_state INTEGER)")
                database.execSQL("INSERT INTO msg_backup SELECT id, conversation_id, direction, type, role_type, content_type, " +
                        "content, extra, read, created_at, sent_time, received_time, send_state FROM otc_message")
                database.execSQL("DROP TABLE otc_message")

                // id becomes an auto-increment integer key, and the old text id moves to the new
                // uid column.
                database.execSQL("CREATE TABLE IF NOT EXISTS `otc_message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`uid` TEXT, `conversation_id` TEXT, `direction` INTEGER NOT NULL, " +
                        "`type` TEXT, `role_type` TEXT, `content_type` TEXT, `content` TEXT, `extra` TEXT, " +
                        "`read` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `sent_time` INTEGER NOT NULL, " +
                        "`received_time` INTEGER NOT NULL, " +
                        "`send_state` INTEGER NOT NULL, FOREIGN KEY(`conversation_id`) " +
                        "REFERENCES `otc_conversation`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
                database.execSQL("CREATE  INDEX `index_otc_message_conversation_id` ON `otc_message` (`conversation_id`)")
                database.execSQL("CREATE  INDEX `index_otc_message_id` ON `otc_message` (`id`)")
                database.execSQL("CREATE UNIQUE INDEX `index_otc_message_uid` ON `otc_message` (`uid`)")
                // Each old id is written to uid, and id is assigned fresh. Because uid is unique,
                // OR REPLACE drops any earlier row with the same old id: two version-4 rows with
                // id "a" and message_id 1 and 2 end up as one row, the one inserted last.
                database.execSQL("INSERT OR REPLACE INTO otc_message(uid, conversation_id, direction, type, role_type, content_type, content, extra, read, " +
                        "created_at, sent_time, received_time, send_state) " +
                        "SELECT id, conversation_id, direction, type, role_type, content_type, content, extra, read, created_at, sent_time, received_time, " +
                        "send_state FROM msg_backup")
                database.execSQL("DROP TABLE msg_backup")
            }
        }

        private val migration5to6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE otc_conversation ADD COLUMN advertisement_type TEXT")
            }
        }

        /**
         * Because this runs under the companion lock, a concurrent second caller gets the instance
         * the first one built. It throws when no session is set, including after release.
         */
        fun getDatabase(): ConversationDatabase = synchronized(this) {
            var instance = INSTANCE
            when {
                instance != null -> instance
                SESSION != null -> {
                    instance = Room.databaseBuilder(SESSION!!, ConversationDatabase::class.java, "conversation.db")
                            .addMigrations(migration1to2)
                            .addMigrations(migration2to3)
                            .addMigrations(migration3to4)
                            .addMigrations(migration4to5)
                            .addMigrations(migration5to6)
                            .build()
                    INSTANCE = instance
                    instance
                }
                else -> throw RuntimeException("Must init first")
            }
        }

        fun initSession(userId: String?) {
            synchronized(this) {
                if (userId.isNullOrEmpty() || userId == USER_ID) return
                // A null or empty id, or the id already set, is ignored. While a session exists, a
                // different id is ignored as well, so switching users needs release() first.
                if (SESSION == null) {
                    USER_ID = userId
                    SESSION = UserSession(ColaApplication.getApplication(), userId)
                }
            }
        }

        /**
         * close() runs before the fields are cleared. If it throws, the error goes to
         * ErrorReporter and INSTANCE, SESSION and USER_ID keep their values.
         */
        fun release() {
            synchronized(this) {
                try {
                    INSTANCE?.close()
                    INSTANCE = null
                    SESSION = null
                    USER_ID = null
                } catch (t: Throwable) {
                    ErrorReporter.report(t)
                }
            }
        }
    }

    abstract fun getConversationDao(): ConversationDao
}
