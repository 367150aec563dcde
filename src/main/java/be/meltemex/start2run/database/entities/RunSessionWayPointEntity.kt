/*
 * Room row for one way point of a run session, keyed by the session's start time and the point's
 * own time. Two points of one session with the same time therefore share a key. Deleting the
 * session row deletes its way points.
 */
package be.meltemex.start2run.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import be.meltemex.start2run.service.model.gps.WayPoint

@Entity(
    tableName = "run_session_way_points",
    primaryKeys = ["run_session_started_at", "time"],
    foreignKeys = [ForeignKey(
        entity = RunSessionEntity::class,
        parentColumns = arrayOf("started_at"),
        childColumns = arrayOf("run_session_started_at"),
        onDelete = ForeignKey.CASCADE
    )]
)
data class RunSessionWayPointEntity(
    @ColumnInfo(name = "run_session_started_at") val runSessionStartedAt: Long,
    val lat: Double,
    val lon: Double,
    val alt: Double,
    val time: Long,
    val speed: Float,
    val kcal: Int,
    val distance: Int,
    val timePassed: Long,
    val paused: Boolean,
    @ColumnInfo(name = "heart_rate") val heartRate: Int?
) {
    // Builds a row from a live WayPoint, taking time from its timestamp and paused from isPaused.
    // kcal, distance and timePassed are stored as 0 here, whatever the way point holds.
    constructor(runSessionStartedAt: Long, wayPoint: WayPoint) : this(
        runSessionStartedAt,
        wayPoint.latitude,
        wayPoint.longitude,
        wayPoint.altitude,
        wayPoint.timestamp,
        wayPoint.speed,
        0,
        0,
        0,
        wayPoint.isPaused,
        wayPoint.heartRate
    )
}
