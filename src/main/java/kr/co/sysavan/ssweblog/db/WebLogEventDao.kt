/*
 * Queues web log events in insertion order: getAll reads the oldest rows up to a limit, and
 * deletes removes every row whose id is at or below the last one sent.
 */
package kr.co.sysavan.ssweblog.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kr.co.sysavan.ssweblog.db.entity.WebLogEvent

@Dao
interface WebLogEventDao {
    @Insert
    suspend fun insert(vararg webLogEvent: WebLogEvent)

    @Query("SELECT * FROM weblogevent ORDER BY ID ASC LIMIT :limitCount")
    suspend fun getAll(limitCount: Int): List<WebLogEvent>

    @Query("DELETE FROM weblogevent where id <= :lastId")
    suspend fun deletes(lastId: Long)
}
