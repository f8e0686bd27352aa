/*
 * Room database holding WebLogEvent rows, with a single instance built lazily per process from the
 * application context.
 */
package kr.co.sysavan.ssweblog.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.ssweblog.db.entity.WebLogEvent

@Database(entities = [WebLogEvent::class], version = 3, exportSchema = false)
abstract class WebLogDatabase : RoomDatabase() {
    abstract fun webLogEventDao(): WebLogEventDao

    companion object {
        private val db: WebLogDatabase by lazy {
            Room.databaseBuilder(SSShared.appctx, WebLogDatabase::class.java, DATABASE_NAME)
                    .build()
        }

        /**
         * The first call builds the lazy instance on the IO dispatcher, off the caller's thread.
         * Later calls return the same instance.
         */
        suspend fun getInstance(): WebLogDatabase {
            return withContext(Dispatchers.IO) {
                db
            }
        }

        private const val DATABASE_NAME = "ssweblog_db"
    }
}
