/*
 * Builds one process-wide Room database, encrypted through SQLCipher with a passphrase from
 * Crypto, and hands out its DAO.
 */
package com.raldedor.mobilemonitor.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.raldedor.mobilemonitor.util.Crypto
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

@Database(
    entities = [Event::class, DeviceRow::class, Place::class, PlaceStateRow::class, MetaRow::class],
    version = 1,
    exportSchema = false
)
abstract class MonitorDatabase : RoomDatabase() {
    abstract fun dao(): MonitorDao

    companion object {
        @Volatile private var instance: MonitorDatabase? = null

        fun get(context: Context): MonitorDatabase =
            instance ?: synchronized(this) {
                // Checking again inside the lock stops a thread that waited there from building a
                // second instance. The application context keeps no short-lived context alive.
                instance ?: build(context.applicationContext).also { instance = it }
            }

        private fun build(app: Context): MonitorDatabase {
            // Load the native SQLCipher library before any DB call.
            System.loadLibrary("sqlcipher")
            val passphrase = Crypto.databasePassphrase(app)
            val factory = SupportOpenHelperFactory(passphrase)
            // A schema version change without a migration drops and recreates every table, losing
            // stored data.
            return Room.databaseBuilder(app, MonitorDatabase::class.java, "monitor.db")
                .openHelperFactory(factory)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration(true)
                .build()
        }
    }
}
