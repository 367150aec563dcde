package be.meltemex.start2run.service.model.gps

import android.location.Location
import be.meltemex.start2run.utils.location.LatLng

/**
 * One checked fix: the platform location, its wall-clock time, the check's result (with extra
 * info), the GPS status at that time and, for valid fixes, the smoothed position.
 */
class LocationWrapper(
    val location: Location,
    val locationTimeMillis: Long,
    val status: LocationStatus,
    val statusInfo: String?,
    val gpsStatus: GPSStatus,
    private val filteredPosition: LatLng?
) {
    /**
     * The smoothed position when asked for and known, else the fix's own position.
     */
    fun getPosition(usePredicted: Boolean): LatLng =
        filteredPosition?.takeIf { usePredicted } ?: LatLng(location.latitude, location.longitude)
}
