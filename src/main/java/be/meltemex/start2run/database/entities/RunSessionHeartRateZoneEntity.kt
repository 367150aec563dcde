/*
 * Room row giving the min and max of one intensity level for a run session.
 */
package be.meltemex.start2run.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import be.meltemex.start2run.model.IntensityLevel

/**
 * At most one row per session and intensity level; rows are removed along with their session.
 */
@Entity(
    tableName = "run_session_heart_rate_zone",
    primaryKeys = ["run_session_started_at", "intensity_level"],
    foreignKeys = [ForeignKey(
        entity = RunSessionEntity::class,
        parentColumns = arrayOf("started_at"),
        childColumns = arrayOf("run_session_started_at"),
        onDelete = ForeignKey.CASCADE
    )]
)
data class RunSessionHeartRateZoneEntity(
    @ColumnInfo(name = "run_session_started_at") val runSessionStartedAt: Long,
    @ColumnInfo(name = "intensity_level") val intensityLevel: IntensityLevel,
    val min: Int,
    val max: Int
)
