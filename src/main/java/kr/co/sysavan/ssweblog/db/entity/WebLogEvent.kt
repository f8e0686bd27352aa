package kr.co.sysavan.ssweblog.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One logged event, kept until it has been sent: its JSON and an id that grows with each insert.
 */
@Entity
data class WebLogEvent(
    @ColumnInfo(name = "event_json") val eventJson: String,
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
)
