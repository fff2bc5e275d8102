/*
 * Keeps one shared Room database for home-screen widget rows, stored in ASAPHome.db and opened
 * through SQLCipher. The first getDatabase call builds it from the application context, and every
 * later call returns that same instance.
 */
package com.zoho.desk.asap.localdata

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory

@androidx.room.Database(entities = [com.zoho.desk.asap.entities.ZDPWidgetEntity::class], version = 1, exportSchema = false)
abstract class ZDPHomeDatabase : RoomDatabase() {

    abstract fun homeDao(): HomeDAO

    companion object {
        private var instance: ZDPHomeDatabase? = null


        fun getDatabase(context: Context): ZDPHomeDatabase {

            if (instance == null) {
                val builder  = Room.databaseBuilder(context.applicationContext, ZDPHomeDatabase::class.java, "ASAPHome.db")
                    .allowMainThreadQueries()
                val passphrase = SQLiteDatabase.getBytes("DATABASE_PASSPHRASE_PLACEHOLDER".toCharArray())
                val factory = SupportFactory(passphrase)
                // The SupportFactory makes Room open the file through SQLCipher, so the file is
                // encrypted with the passphrase bytes built above.
                builder.openHelperFactory(factory)
                instance = builder.build()
            }
            return instance!!
        }
    }
}
