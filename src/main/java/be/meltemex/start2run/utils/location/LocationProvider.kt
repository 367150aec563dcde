package be.meltemex.start2run.utils.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.location.Location
import android.os.Build
import android.os.Looper
import android.util.Log

/**
 * Location updates from the platform's fused provider, or from GPS where the device has no fused
 * provider. Without location permission no updates arrive.
 */
class LocationProvider(private val context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var listener: LocationListener? = null

    /**
     * Updates come on the main thread, about every maxIntervalMillis and at most every
     * minIntervalMillis. A second call replaces the first.
     */
    fun startLocationUpdates(minIntervalMillis: Long, maxIntervalMillis: Long, onLocation: (Location) -> Unit) {
        stopLocationUpdates()
        val listener = LocationListener { onLocation(it) }
        this.listener = listener
        val provider = if (LocationManager.FUSED_PROVIDER in locationManager.allProviders) LocationManager.FUSED_PROVIDER else LocationManager.GPS_PROVIDER
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val request = LocationRequest.Builder(maxIntervalMillis).setMinUpdateIntervalMillis(minIntervalMillis).build()
                locationManager.requestLocationUpdates(provider, request, context.mainExecutor, listener)
            } else {
                locationManager.requestLocationUpdates(provider, minIntervalMillis, 0F, listener, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            Log.w("StartToRun", "LocationProvider : no location permission", e)
        }
    }

    fun stopLocationUpdates() {
        listener?.let { locationManager.removeUpdates(it) }
        listener = null
    }
}
