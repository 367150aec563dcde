package be.meltemex.start2run.model

import be.meltemex.start2run.service.model.gps.LocationStatus

/**
 * One GPS fix of the raw trace, kept whatever its status.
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
)
