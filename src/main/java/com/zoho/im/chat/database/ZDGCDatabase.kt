/*
 * Declares the Room database guided_conversation.db, which holds the sessions and KeyValue tables
 * at schema version 3, and hands out one shared instance per process. getDatabase builds it on
 * first use with both migrations attached, so a database still at version 1 runs 1→2 and then 2→3
 * in order when it is first opened. The first migration creates the KeyValue table. The second
 * moves session rows from zd_gc_sessions into a new sessions table.
 */
package com.zoho.im.chat.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [ZDGCSessionEntity::class, GCKeyValueEntity::class], version = 3, exportSchema = false)
abstract class ZDGCDatabase : RoomDatabase() {

    abstract fun getSessionDao(): SessionDao

    companion object {

        /**
         * Volatile, so a thread that reads this outside the lock sees the instance once another
         * thread has published it.
         */
        @Volatile
        private var instance: ZDGCDatabase? = null

        /**
         * Creates the KeyValue table. Its columns and composite primary key must match
         * GCKeyValueEntity, or Room's schema check fails when the database opens.
         */
        val migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                        "CREATE TABLE IF NOT EXISTS `KeyValue` (" +
                                "`appId` TEXT NOT NULL, " +
                                "`key` TEXT NOT NULL, " +
                                "`value` TEXT NOT NULL, " +
                                "PRIMARY KEY(`appId`, `key`))"
                )
            }
        }

        /**
         * The sessions table built here must match ZDGCSessionEntity column for column, including
         * the NOT NULL status column. Every copied row therefore gets status '' from the column
         * default.
         */
        val migration2To3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // --- STEP 1: Create the NEW table ---
                val createTableSQL = """
                CREATE TABLE IF NOT EXISTS `sessions` (
                    `sessionId` TEXT NOT NULL,
                    `isInitiated` INTEGER NOT NULL,
                    `scopeId` TEXT NOT NULL,
                    `appId` TEXT NOT NULL,
                    `wmsId` TEXT NOT NULL,
                    `type` TEXT NOT NULL,
                    `status` TEXT NOT NULL DEFAULT '',
                    PRIMARY KEY(`sessionId`)
                )
            """.trimIndent()
                database.execSQL(createTableSQL)

                // --- STEP 2: Copy data from OLD to NEW ---
                // We do NOT copy `status`.
                // We rely on the DEFAULT '' for the `status` column.
                val copyDataSQL = """
                INSERT INTO `sessions` (
                    sessionId, isInitiated, scopeId, appId, wmsId, type
                )
                SELECT
                    sessionId, isInitiated, scopeId, appId, wmsId, type
                FROM `zd_gc_sessions`
            """.trimIndent()
                database.execSQL(copyDataSQL)

                // --- STEP 3: Drop the OLD table ---
                database.execSQL("DROP TABLE `zd_gc_sessions`")
            }
        }

        /**
         * Double-checked locking: the unlocked read handles the common case. The second read
         * inside synchronized stops two threads that both saw null from building two databases.
         * The application context is used so the singleton does not hold an Activity.
         */
        fun getDatabase(context: Context): ZDGCDatabase {
            return instance ?: synchronized(this) {
                val instance = ZDGCDatabase.instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ZDGCDatabase::class.java,
                    "guided_conversation.db"
                ).addMigrations(migration1To2).addMigrations(migration2To3).build()
                // Published only after build() returns, so other threads never see a half-built
                // database.
                ZDGCDatabase.instance = instance
                instance
            }
        }
    }
}
