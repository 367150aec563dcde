/*
 * Each row is one active interval of a run session, keyed by session start and interval start.
 * Deleting the parent session cascades to its intervals. This mapping must match the table created
 * in MIGRATION_8_9.
 */
package be.meltemex.start2run.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey

@Entity(
    tableName = "run_session_active_time",
    primaryKeys = ["run_session_started_at", "start_time"],
    foreignKeys = [ForeignKey(
        entity = RunSessionEntity::class,
        parentColumns = arrayOf("started_at"),
        childColumns = arrayOf("run_session_started_at"),
        onDelete = ForeignKey.CASCADE
    )]
)
data class RunSessionActiveTimeEntity(
    @ColumnInfo(name = "run_session_started_at") val runSessionStartedAt: Long,
    @ColumnInfo(name = "start_time") val startTime: Long,
    @ColumnInfo(name = "end_time") val endTime: Long
)
