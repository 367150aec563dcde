package be.meltemex.start2run.service

import be.meltemex.start2run.service.model.gps.GPSStatus
import be.meltemex.start2run.service.model.gps.LocationWrapper

/**
 * Told about changes of the GPS signal quality and about every fix the tracker checked.
 */
interface IGPSTrackingListener {
    fun onGPSStatusChanged(gpsStatus: GPSStatus)
    fun onUserLocationChanged(locationWrapper: LocationWrapper)
}
