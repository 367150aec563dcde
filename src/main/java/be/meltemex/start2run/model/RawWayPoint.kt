/*
 * Model of a raw location fix that can be rebuilt from its stored Room row, so the raw trace can
 * be read back from the database. The secondary constructor copies each column one to one.
 */
package be.meltemex.start2run.model

import be.meltemex.start2run.database.entities.RunSessionRawWayPointEntity
import be.meltemex.start2run.service.model.gps.LocationStatus

/**
 * A location fix as received, for the raw trace. time is in millis, accuracies in meters.
 */
data class RawWayPoint(
    val time: Long,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val speed: Float,
    val horizontalAccuracy: Float,
    val verticalAccuracy: Float,
    val bearing: Float,
    val paused: Boolean,
    val locationStatus: LocationStatus?,
    val locationStatusInfo: String?,
    val locationProvider: String?,
    val heartRate: Int?
) {
    /**
     * Arguments follow the primary constructor's order: lat, lon and alt map to latitude,
     * longitude and altitude, and every other column keeps its own name.
     */
    constructor(entity: RunSessionRawWayPointEntity) : this(
        entity.time,
        entity.lat,
        entity.lon,
        entity.alt,
        entity.speed,
        entity.horizontalAccuracy,
        entity.verticalAccuracy,
        entity.bearing,
        entity.paused,
        entity.locationStatus,
        entity.locationStatusInfo,
        entity.locationProvider,
        entity.heartRate
    )
}
