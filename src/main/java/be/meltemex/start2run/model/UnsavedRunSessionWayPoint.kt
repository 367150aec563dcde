/*
 * Model of a way point waiting for upload. It is built either from a live WayPoint during the run
 * or from a stored RunSessionWayPointEntity.
 */
package be.meltemex.start2run.model

import be.meltemex.start2run.database.entities.RunSessionWayPointEntity
import be.meltemex.start2run.service.model.gps.WayPoint

/**
 * A way point of a run session that is not uploaded yet. time is in millis.
 */
data class UnsavedRunSessionWayPoint(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val time: Long,
    val paused: Boolean,
    val speed: Float,
    val heartRate: Int?
) {
    /**
     * Takes time from the way point's timestamp and paused from isPaused.
     */
    constructor(wayPoint: WayPoint) : this(
        wayPoint.latitude,
        wayPoint.longitude,
        wayPoint.altitude,
        wayPoint.timestamp,
        wayPoint.isPaused,
        wayPoint.speed,
        wayPoint.heartRate
    )

    /**
     * Reads back the columns of RunSessionWayPointEntity; its kcal, distance and timePassed
     * columns are not carried over.
     */
    constructor(entity: RunSessionWayPointEntity) : this(
        entity.lat,
        entity.lon,
        entity.alt,
        entity.time,
        entity.paused,
        entity.speed,
        entity.heartRate
    )
}
