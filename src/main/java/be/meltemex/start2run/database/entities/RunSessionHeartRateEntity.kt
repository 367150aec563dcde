/*
 * Room row of one heart rate sample, tied to its run session by the session's start time.
 */
package be.meltemex.start2run.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * Keyed on session and time, so each session holds at most one sample per time; deleting the
 * session deletes its samples.
 */
@Entity(
    tableName = "run_session_heart_rate",
    primaryKeys = ["run_session_started_at", "time"],
    foreignKeys = [ForeignKey(
        entity = RunSessionEntity::class,
        parentColumns = arrayOf("started_at"),
        childColumns = arrayOf("run_session_started_at"),
        onDelete = ForeignKey.CASCADE
    )]
)
data class RunSessionHeartRateEntity(
    @ColumnInfo(name = "run_session_started_at") val runSessionStartedAt: Long,
    @ColumnInfo(name = "heart_rate") val heartRate: Int,
    val distance: Double,
    val time: Long
)
