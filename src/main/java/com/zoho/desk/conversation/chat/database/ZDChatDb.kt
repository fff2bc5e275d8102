/*
 * Room database with the chat, layout, label, actor and chat-layout entities at schema version 5,
 * built lazily as one process-wide instance. getInstance uses double-checked locking on a volatile
 * field, so concurrent first callers share a single build; it uses the application context.
 * Opening an older file runs the migrations in sequence up to version 5, so a version 3 file runs
 * 3→4 and then 4→5. Migrations 1→2 and 3→4 drop and recreate tables, which discards stored chats.
 * Migration 4→5 keeps the data and fills the new appId columns from the chats.
 */
package com.zoho.desk.conversation.chat.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.zoho.desk.conversation.database.ZDLabelEntity
import com.zoho.desk.conversation.pojo.Actor
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout

@Database(
    entities = [Chat::class,
        Layout::class,
        ZDLabelEntity::class,
        Actor::class,
        ChatLayout::class],
    version = 5
)
abstract class ZDChatDb : RoomDatabase() {

    abstract fun chatDao(): ZDChatDao

    abstract fun newChatDao(): NewChatDao

    companion object {

        @Volatile
        private var instance: ZDChatDb? = null

        fun getInstance(context: Context): ZDChatDb? {
            // Unlocked check, so calls after the first skip the lock.
            if (instance == null) {
                synchronized(ZDChatDb::class.java) {
                    // Checked again under the lock, because another thread may have built the
                    // instance while this one waited.
                    if (instance == null) {
                        instance = Room.databaseBuilder(
                            context.applicationContext,
                            ZDChatDb::class.java,
                            "zd_chat.db"
                        )
                            .addMigrations(MIGRATION_1_2)
                            .addMigrations(MIGRATION_2_3)
                            .addMigrations(MIGRATION_3_4)
                            .addMigrations(MIGRATION_4_5)
                            .build()
                    }
                }
            }
            // Every call after the first build returns the same instance.
            return instance
        }

        /**
         * Drops and recreates chats, layout and ZDLabelEntity, so their rows are lost. The version
         * 1 file must contain all three tables, or DROP TABLE throws.
         */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("DROP TABLE chats")
                database.execSQL("DROP TABLE layout")
                database.execSQL("DROP TABLE ZDLabelEntity")
                database.execSQL("CREATE TABLE IF NOT EXISTS `chats` (`index` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `messageId` TEXT, `createdTime` TEXT, `message` TEXT, `type` TEXT, `direction` TEXT, `status` TEXT, `typeObject` TEXT, `zdSentTo` TEXT, `value` TEXT, `errorMessage` TEXT, `isSkipped` INTEGER NOT NULL, `isClickable` INTEGER NOT NULL, `isRated` INTEGER NOT NULL, `showSubmitTicket` INTEGER NOT NULL, `rating` INTEGER NOT NULL, `skippable` INTEGER NOT NULL, `showConfirmation` INTEGER NOT NULL, `submitted` INTEGER NOT NULL, `showLoading` INTEGER NOT NULL, `appId` TEXT, `actorInfo_name` TEXT, `actorInfo_id` TEXT, `actorInfo_type` TEXT, `actorInfo_service` TEXT, `actorInfo_photoUrl` TEXT, `attachment_name` TEXT, `attachment_size` TEXT, `attachment_type` TEXT, `attachment_createdTime` TEXT, `attachment_id` TEXT, `attachment_url` TEXT)")
                database.execSQL("CREATE TABLE IF NOT EXISTS `layout` (`id` TEXT NOT NULL, `messageId` TEXT NOT NULL, `type` TEXT, `rowIndex` INTEGER NOT NULL, `arrangement` TEXT, `content` TEXT, `value` TEXT, `isSelected` INTEGER NOT NULL, PRIMARY KEY(`id`, `messageId`))")
                database.execSQL("CREATE TABLE IF NOT EXISTS `ZDLabelEntity` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))")
            }
        }

        val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Adds a nullable meta column; existing rows get NULL.
                database.execSQL("ALTER TABLE `chats` ADD COLUMN meta TEXT")
            }
        }

        /**
         * Replaces chats and layout with newchats, actor, newlayout and chatLayout. Old chats and
         * layouts are not copied, while ZDLabelEntity is kept until 4→5.
         */
        val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Dropping the older tables
                database.execSQL("DROP TABLE chats")
                database.execSQL("DROP TABLE layout")

                // Creating the newer tables
                database.execSQL("CREATE TABLE IF NOT EXISTS `newchats` (`index` INTEGER, `sessionId` TEXT NOT NULL, `messageId` TEXT NOT NULL, `createdTime` TEXT NOT NULL, `message` TEXT NOT NULL, `type` TEXT NOT NULL, `direction` TEXT NOT NULL, `status` TEXT NOT NULL, `typeObject` TEXT NOT NULL, `actorId` TEXT NOT NULL, `appId` TEXT NOT NULL, `meta` TEXT NOT NULL, PRIMARY KEY(`messageId`))")
                database.execSQL("CREATE TABLE IF NOT EXISTS `actor` (`name` TEXT NOT NULL, `id` TEXT NOT NULL, `type` TEXT NOT NULL, `service` TEXT NOT NULL, `photoUrl` TEXT NOT NULL, PRIMARY KEY(`id`))")
                database.execSQL("CREATE TABLE IF NOT EXISTS `newlayout` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `rowIndex` INTEGER NOT NULL, `arrangement` TEXT, `content` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // A chat layout is keyed by message and layout id, and its messageId follows
                // newchats on update and delete.
                database.execSQL("CREATE TABLE IF NOT EXISTS `chatLayout` (`id` TEXT NOT NULL, `messageId` TEXT NOT NULL, `value` TEXT, `isSelected` INTEGER NOT NULL, PRIMARY KEY(`messageId`, `id`), FOREIGN KEY(`messageId`) REFERENCES `newchats`(`messageId`) ON UPDATE CASCADE ON DELETE CASCADE )")
            }
        }

        val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {

                // Drop older version of Label table
                database.execSQL("DROP TABLE `ZDLabelEntity`")

                // Add a local index column to messages
                database.execSQL("ALTER TABLE newChats ADD COLUMN localIndex TEXT NOT NULL DEFAULT ''")

                // Create new version of label table keyed by app and locale
                database.execSQL("CREATE TABLE IF NOT EXISTS `label` (`key` TEXT NOT NULL, `value` TEXT, `appId` TEXT NOT NULL,`locale` TEXT NOT NULL, PRIMARY KEY(`key`, `appId`,`locale`))")

                // Create actor table with an app column
                database.execSQL("CREATE TABLE IF NOT EXISTS `actor` (`name` TEXT NOT NULL, `id` TEXT NOT NULL, `type` TEXT NOT NULL, `service` TEXT NOT NULL, `photoUrl` TEXT NOT NULL, `appId` TEXT NOT NULL, PRIMARY KEY(`id`,`name`, `appId`))")

                // Add an app column to the layout table and fill it from the chats
                database.execSQL("ALTER TABLE newlayout ADD COLUMN appId TEXT NOT NULL DEFAULT ''")
                // Each layout takes the appId of the first chat that has a chat layout with the
                // same id, or '' when none exists. For example, layout "card_m1" used by chat "m1"
                // of app "a" gets "a".
                database.execSQL("UPDATE newlayout SET appId = COALESCE((SELECT appId FROM newchats nc JOIN chatLayout cl ON nc.messageId = cl.messageId WHERE cl.id = newlayout.id LIMIT 1), '')")

                // Rebuild the actor table with the app column taken from the chats
                database.execSQL("CREATE TABLE IF NOT EXISTS new_actor (name TEXT NOT NULL, id TEXT NOT NULL, type TEXT NOT NULL, service TEXT NOT NULL, photoUrl TEXT NOT NULL, appId TEXT NOT NULL, PRIMARY KEY(id, name, appId))")
                // Copies each actor with the appId of a chat whose actorId matches, or '' if no
                // chat does. The old table is then dropped and new_actor takes its name.
                database.execSQL("INSERT INTO new_actor (name, id, type, service, photoUrl, appId) SELECT name, id, type, service, photoUrl, COALESCE((SELECT nc.appId FROM newchats nc WHERE nc.actorId = actor.id LIMIT 1), '') FROM actor")
                database.execSQL("DROP TABLE actor")
                database.execSQL("ALTER TABLE new_actor RENAME TO actor")
            }
        }
    }
}
