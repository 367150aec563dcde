/*
 * Holds one recorded track point: latitude and longitude come from the given LatLng, while
 * altitude and speed are read from the Location once at construction.
 */
package be.meltemex.start2run.service.model.gps

import android.location.Location
import be.meltemex.start2run.utils.location.LatLng

/**
 * Wrapper class that keeps necessary location data per waypoint
 */
class WayPoint(
    location: Location,
    position: LatLng,
    val timestamp: Long,
    val isPaused: Boolean,
    val heartRate: Int?
) {
    val longitude: Double
    val latitude: Double
    val altitude: Double
    val speed: Float

    /**
     * Speed, pause flag and heart rate are not part of the text.
     */
    override fun toString(): String {
        return String.format(
            "timestamp=%s, latitude=%s, longitude=%s, altitude=%s",
            timestamp, latitude, longitude, altitude
        )
    }

    init {
        longitude = position.longitude
        latitude = position.latitude
        altitude = location.altitude
        speed = location.speed
    }
}
