/*
 * Room row of one raw location sample of a run session; the secondary constructor copies it field
 * by field from a RawWayPoint, and the row is deleted with its session.
 */
package be.meltemex.start2run.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import be.meltemex.start2run.model.RawWayPoint
import be.meltemex.start2run.service.model.gps.LocationStatus

/**
 * Unlike the heart rate table, the key is time alone and not the session as well, so two samples
 * with the same time collide even across sessions.
 */
@Entity(
    tableName = "run_session_raw_way_points",
    primaryKeys = ["time"],
    foreignKeys = [ForeignKey(
        entity = RunSessionEntity::class,
        parentColumns = arrayOf("started_at"),
        childColumns = arrayOf("run_session_started_at"),
        onDelete = ForeignKey.CASCADE
    )]
)
data class RunSessionRawWayPointEntity(
    @ColumnInfo(name = "run_session_started_at") val runSessionStartedAt: Long,
    val time: Long,
    val lat: Double,
    val lon: Double,
    val alt: Double,
    val speed: Float,
    val horizontalAccuracy: Float,
    val verticalAccuracy: Float,
    val bearing: Float,
    val paused: Boolean,
    @ColumnInfo(name = "location_status") val locationStatus: LocationStatus?,
    @ColumnInfo(name = "location_status_info") val locationStatusInfo: String?,
    @ColumnInfo(name = "location_provider") val locationProvider: String?,
    @ColumnInfo(name = "heart_rate") val heartRate: Int?
) {
    // Maps latitude, longitude and altitude to lat, lon and alt, and keeps each other field's
    // value as it is, including the nullable status, provider and heart rate.
    constructor(runSessionStartedAt: Long, rawWayPoint: RawWayPoint) : this(
        runSessionStartedAt,
        rawWayPoint.time,
        rawWayPoint.latitude,
        rawWayPoint.longitude,
        rawWayPoint.altitude,
        rawWayPoint.speed,
        rawWayPoint.horizontalAccuracy,
        rawWayPoint.verticalAccuracy,
        rawWayPoint.bearing,
        rawWayPoint.paused,
        rawWayPoint.locationStatus,
        rawWayPoint.locationStatusInfo,
        rawWayPoint.locationProvider,
        rawWayPoint.heartRate
    )
}
