/*
 * Reports location as enabled when either the GPS or the network provider is on, and a missing
 * LocationManager counts as disabled.
 */
package be.meltemex.start2run.utils

import android.content.Context
import android.location.LocationManager

class LocationSettingsHelper(private val context: Context) {

    fun isLocationEnabled(): Boolean {
        val locationManager: LocationManager? =
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

        val gpsEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
        val networkEnabled = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?: false

        return gpsEnabled || networkEnabled
    }

}
