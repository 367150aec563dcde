package be.meltemex.start2run.service

/**
 * Tracks the user's position between startTracking and stopTracking and reports it to listeners.
 */
interface IGPSTrackingService {
    fun addListener(trackingListener: IGPSTrackingListener)
    fun removeListener(trackingListener: IGPSTrackingListener)
    fun startTracking()
    fun stopTracking()
}
