/*
 * Lazily builds one Room database whose file is encrypted through SQLCipher and hands out the same
 * instance afterwards. DatabaseProvider creates it on the first getDatabase call and stores it in
 * the companion's instance field, which later calls return directly.
 */
package com.zoho.desk.asap.api.localdata

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory

internal abstract class ASAPCoreDatabase: RoomDatabase() {

    abstract fun getDao(): CoreDao

    companion object {
        val provider = DatabaseProvider()
        /**
         * Stays null until the first getDatabase call builds the database.
         */
        var instance: ASAPCoreDatabase? = null
    }

    class DatabaseProvider {
        fun getDatabase(context: Context): ASAPCoreDatabase {
            if (instance == null) {
                // The application context is used so the database does not hold on to a
                // shorter-lived context; main-thread queries are allowed on it.
                val builder = Room.databaseBuilder(
                    context.applicationContext,
                    ASAPCoreDatabase::class.java,
                    "ASAPCoreDatabase_Encrypted.db"
                ).allowMainThreadQueries()

                val passphrase = SQLiteDatabase.getBytes("YOUR_DATABASE_PASSPHRASE".toCharArray())
                // SupportFactory makes Room open the file through SQLCipher with this passphrase
                // instead of as a plain SQLite file.
                builder.openHelperFactory(SupportFactory(passphrase))
                instance = builder.build()
            }
            // Safe to unwrap because the branch above assigns instance whenever it was null.
            return instance!!
        }
    }

}
