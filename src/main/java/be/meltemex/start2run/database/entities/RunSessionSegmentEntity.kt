/*
 * Room row for the result of one segment of a run session. Its key is the session's start time
 * together with the segment id, so a segment appears only once per session. Deleting the parent
 * session row deletes these rows too.
 */
package be.meltemex.start2run.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import be.meltemex.start2run.model.IntensityLevel

@Entity(
    tableName = "run_session_segment",
    primaryKeys = ["run_session_started_at", "segment_id"],
    foreignKeys = [ForeignKey(
        entity = RunSessionEntity::class,
        parentColumns = arrayOf("started_at"),
        childColumns = arrayOf("run_session_started_at"),
        onDelete = ForeignKey.CASCADE
    )]
)
data class RunSessionSegmentEntity(
    @ColumnInfo(name = "segment_id") val segmentId: Int,
    @ColumnInfo(name = "run_session_started_at") val runSessionStartedAt: Long,
    val time: Int,
    val distance: Double,
    @ColumnInfo(name = "intensity_level") val intensityLevel: IntensityLevel
)
