/*
 * Gathers location fixes from a fused provider and switches to raw GPS fixes when the fused
 * provider falls silent. Each processed fix sets a GPSStatus from its accuracy, is checked for
 * age, order, accuracy and distance from a simple Kalman filter's estimate, and is sent to every
 * registered listener as a LocationWrapper. startTracking resets the clock pairing and filter and
 * starts two debounced timers. The fused callback and the fallback timer share the
 * usePureGpsLocations flag. stopTracking releases the location updates and timers.
 */
package be.meltemex.start2run.service

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log

import be.meltemex.start2run.extensions.formatOneDecimal
import be.meltemex.start2run.service.model.gps.GPSStatus
import be.meltemex.start2run.service.model.gps.LocationStatus
import be.meltemex.start2run.service.model.gps.LocationWrapper
import be.meltemex.start2run.utils.DateTimeUtil
import be.meltemex.start2run.utils.PermissionsHelper
import be.meltemex.start2run.utils.location.LatLng
import be.meltemex.start2run.utils.location.LocationProvider

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

class NewGPSTrackerService(context: Context) : IGPSTrackingService {

    companion object {
        private const val LOCATION_INTERVAL_MIN = 1000L
        private const val LOCATION_INTERVAL_MAX = 3000L
        /**
         * Fixes whose elapsed-realtime age exceeds this many seconds are marked OLD_DATA.
         */
        private const val LOCATION_AGE_SECONDS_MAX = 60L
        /**
         * Fixes with a reported accuracy radius at or above this many meters are marked
         * INACCURATE.
         */
        private const val LOCATION_ACCURACY_MAX = 100F
    }

    private val locationProvider = LocationProvider(context)
    private val gpsService = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * The initial true value starts the 15 s fallback timer as soon as startTracking subscribes,
     * so raw GPS takes over if no fused fix ever arrives. The no-location subject has no initial
     * value, so its timer only runs after the first fix.
     */
    private val fusedLocationTimeoutSubject = BehaviorSubject.createDefault(true)
    private val noLocationTimeoutSubject = BehaviorSubject.create<Boolean>()
    private var fusedLocationTimeOutDisposable: Disposable? = null
    private var noLocationTimeOutDisposable: Disposable? = null
    private var usePureGpsLocations = false
    private var gpsListener: LocationListener? = null

    private val permissionHelper = PermissionsHelper(context)

    /**
     * Pairs wall-clock time with elapsed realtime so fix times can be mapped to wall-clock time.
     * Example: a fix stamped 2.5 s after start gets millisAtStart + 2500.
     */
    private var millisAtStart = 0L
    private var nanosAtStart = 0L

    private var kalmanFilter = KalmanFilter()
    /**
     * Only fixes that pass every check are stored here, and later fixes stamped earlier than it
     * are rejected.
     */
    private var lastValidLocation: Location? = null

    private var enableLogging = true

    private val mTrackingListeners = mutableListOf<IGPSTrackingListener>()
    private var gpsStatus = GPSStatus.NO_SIGNAL

    override fun addListener(trackingListener: IGPSTrackingListener) {
        log("addListener")
        mTrackingListeners += trackingListener
    }

    override fun removeListener(trackingListener: IGPSTrackingListener) {
        log("removeListener")
        mTrackingListeners.remove(trackingListener)
    }

    override fun startTracking() {
        log("startTracking")

        millisAtStart = System.currentTimeMillis()
        nanosAtStart = SystemClock.elapsedRealtimeNanos()
        // Each session gets a fresh filter, and the filter measures its timestamps from
        // startTimeNanos.
        kalmanFilter = KalmanFilter()
        lastValidLocation = null
        kalmanFilter.startTimeNanos = SystemClock.elapsedRealtimeNanos()

        locationProvider.startLocationUpdates(LOCATION_INTERVAL_MIN, LOCATION_INTERVAL_MAX) {
            // Any fused fix turns the raw GPS fallback off and restarts both timers.
            usePureGpsLocations = false
            fusedLocationTimeoutSubject.onNext(true)
            noLocationTimeoutSubject.onNext(true)
            onReceivedLocation(it)
        }

        // Fall back to raw GPS locations when the fused provider stays silent
        fusedLocationTimeOutDisposable = fusedLocationTimeoutSubject
                .debounce(15, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    usePureGpsLocations = true
                }, {})

        noLocationTimeOutDisposable = noLocationTimeoutSubject
                .debounce(10, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Fused fixes and processed raw GPS fixes restart this timer. updateGPSStatus
                    // ignores the call if the status is already NO_SIGNAL.
                    updateGPSStatus(GPSStatus.NO_SIGNAL)
                }, {})

        // Without location permission no raw GPS listener is registered, so the fallback flag has
        // no effect.
        if (permissionHelper.hasLocationPermission()) {
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // The GPS listener receives fixes the whole time but passes them on only while
                    // the fallback is active.
                    if (usePureGpsLocations) {
                        noLocationTimeoutSubject.onNext(true)
                        onReceivedLocation(location)
                    }
                }
                override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            gpsListener = listener

            // Asks for raw GPS fixes at most every LOCATION_INTERVAL_MAX ms, with no minimum
            // distance.
            gpsService.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MAX, 0F, listener)

        }
    }

    override fun stopTracking() {
        log("stopTracking")
        locationProvider.stopLocationUpdates()
        // Only the subscriptions are disposed. The subjects keep their last values, so the next
        // startTracking restarts both timers.
        fusedLocationTimeOutDisposable?.dispose()
        noLocationTimeOutDisposable?.dispose()
        gpsListener?.let {
            gpsService.removeUpdates(it)
        }
    }

    private fun onReceivedLocation(location: Location) {
        // Status is set from every fix's accuracy before validation, so rejected fixes also change
        // it.
        setGPSStatusForAccuracy(location.accuracy)
        filterAndUpdateLocation(location)

    }

    private fun setGPSStatusForAccuracy(locationAccuracyMeters: Float) {
        // The first matching bound wins. Example: 18 m gives HIGH_QUALITY, 250 m gives FIRST_FIX
        // and 450 m gives NO_SIGNAL.
        val status = when {
            locationAccuracyMeters < 10F -> GPSStatus.HIGHEST_QUALITY
            locationAccuracyMeters < 25F -> GPSStatus.HIGH_QUALITY
            locationAccuracyMeters < 100F -> GPSStatus.MEDIUM_QUALITY
            locationAccuracyMeters < 200F -> GPSStatus.LOW_QUALITY
            locationAccuracyMeters < 400F -> GPSStatus.FIRST_FIX
            else -> GPSStatus.NO_SIGNAL
        }
        updateGPSStatus(status)
    }

    private fun filterAndUpdateLocation(location: Location) {
        val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        val locationAgeNanos = elapsedRealtimeNanos - location.elapsedRealtimeNanos
        val locationMillis = millisAtStart + TimeUnit.NANOSECONDS.toMillis(location.elapsedRealtimeNanos - nanosAtStart)


        // The checks run in this order and the first match decides. The filter check only runs for
        // fixes that pass the earlier checks, so only those can change the filter's state.
        // Example: a fix 75 s old is OLD_DATA, with its formatted age as the detail text.
        val validationState = when {
            locationAgeNanos > TimeUnit.SECONDS.toNanos(LOCATION_AGE_SECONDS_MAX) -> {
                val time = DateTimeUtil.formatElapsedTime(TimeUnit.NANOSECONDS.toSeconds(locationAgeNanos), true)
                Pair(LocationStatus.OLD_DATA, time)
            }
            // The elvis operator binds tighter than >, so before any valid fix the bound is 0 and
            // this check never matches.
            lastValidLocation?.elapsedRealtimeNanos ?: 0L > location.elapsedRealtimeNanos -> {
                Pair(LocationStatus.OLDER_THAN_PREVIOUS, null)
            }
            location.accuracy <= 0 -> {
                Pair(LocationStatus.NO_ACCURACY, null)
            }
            location.accuracy >= LOCATION_ACCURACY_MAX -> {
                Pair(LocationStatus.INACCURATE, null)
            }
            // This call updates the filter, so the distance read below belongs to this fix.
            !kalmanFilter.isNewLocationValid(location) -> {
                val distance = kalmanFilter.distanceToPrediction.formatOneDecimal()
                Pair(LocationStatus.TOO_FAR_FROM_PREDICTION, distance)
            }
            else -> Pair(LocationStatus.VALID, null)
        }

        if (validationState.first == LocationStatus.VALID) {
            lastValidLocation = location
        }

        // Valid fixes carry the filter's updated estimate. Others carry null.
        val filteredLatLng = if (validationState.first == LocationStatus.VALID) {
            kalmanFilter.lastPrediction
        } else null

        val locationWrapper = LocationWrapper(
                location,
                locationMillis,
                validationState.first,
                validationState.second,
                gpsStatus,
                filteredLatLng
        )
        updateUserLocation(locationWrapper)
    }



    /**
     * Listeners are notified only when the status actually changes.
     */
    private fun updateGPSStatus(gpsStatus: GPSStatus) {
        if (gpsStatus == this.gpsStatus) {
            return
        }
        log("updateGPSStatus $gpsStatus")
        this.gpsStatus = gpsStatus
        for (listener in mTrackingListeners) {
            listener.onGPSStatusChanged(gpsStatus)
        }
    }

    private fun updateUserLocation(locationWrapper: LocationWrapper) {
        for (listener in mTrackingListeners) {
            listener.onUserLocationChanged(locationWrapper)
        }
    }

    private fun log(message: String) {
        if (enableLogging) {
            Log.d("StartToRun", "NewGPSTrackerService : $message")
        }
    }



    /**
     * Smooths positions with one shared variance for latitude and longitude and rejects fixes that
     * land too far from the estimate.
     */
    class KalmanFilter {

        companion object {
            /**
             * DEFAULT_SPEED is used when the last accepted speed is 0. MIN_ACCURACY keeps the
             * measurement noise above zero. MAX_DISTANCE_TO_PREDICTION is in meters.
             */
            private const val DEFAULT_SPEED = 3F
            private const val MIN_ACCURACY = 1F
            private const val MAX_DISTANCE_TO_PREDICTION = 60
        }

        private var kalmanArguments = KalmanArguments()
        private var lastProcessedLocation: Location? = null
        private var currentSpeed = 0F
        private var consecutiveRejectCount = 0
        private var distanceToPredictedLocation = 0F
        private var lastProcessedLocationValid = false
        var startTimeNanos: Long = 0


        val lastPrediction: LatLng
            get() = LatLng(kalmanArguments.lat, kalmanArguments.lng)

        val distanceToPrediction: Float
            get() = distanceToPredictedLocation

        fun isNewLocationValid(location: Location): Boolean {
            // A fix at exactly the coordinates of the last rejected fix is rejected again without
            // changing any state. Before the first fix, the comparison with null is false.
            if (location.latitude == lastProcessedLocation?.latitude
                    && location.longitude == lastProcessedLocation?.longitude
                    && !lastProcessedLocationValid) {
                return false
            }

            val timeMs = TimeUnit.NANOSECONDS.toMillis(location.elapsedRealtimeNanos - startTimeNanos)
            val speedMetersPerSecond = if (currentSpeed == 0F) DEFAULT_SPEED else currentSpeed

            // The distance below is taken between the raw fix and an estimate that already
            // includes it.
            val filteredLocation = process(location.latitude, location.longitude, location.accuracy, timeMs, speedMetersPerSecond)
            val distanceResults = FloatArray(1)
            Location.distanceBetween(location.latitude, location.longitude, filteredLocation.lat, filteredLocation.lng, distanceResults)
            distanceToPredictedLocation = distanceResults.first()
            val locationValid = distanceToPredictedLocation <= MAX_DISTANCE_TO_PREDICTION

            lastProcessedLocation = location
            lastProcessedLocationValid = locationValid

            // On the very first fix the estimate equals the fix, so the distance is 0 and the fix
            // is accepted.
            if (locationValid) {
                consecutiveRejectCount = 0
                // A fix without speed reports 0, so DEFAULT_SPEED is used for the next step.
                currentSpeed = location.speed
                kalmanArguments = filteredLocation
            } else {
                consecutiveRejectCount++
                // Too many rejections in a row: restart the filter from scratch
                if (consecutiveRejectCount > 3) {
                    // On the fourth rejection in a row the filter state is cleared, so the next
                    // fix seeds it again and is accepted.
                    kalmanArguments = KalmanArguments()
                    consecutiveRejectCount = 0
                }
            }
            return locationValid
        }

        private fun process(newLatitude: Double, newLongitude: Double, locationAccuracy: Float, locationMillis: Long, speed: Float): KalmanArguments {
            var variance = kalmanArguments.variance
            var timeStamp = kalmanArguments.timeStamp
            val lat = kalmanArguments.lat
            val lng = kalmanArguments.lng

            val safeAccuracy = maxOf(locationAccuracy, MIN_ACCURACY)

            var newLat = newLatitude
            var newLng = newLongitude

            // A negative variance means the filter has no state yet
            if (variance < 0) {
                variance = safeAccuracy * safeAccuracy
                timeStamp = locationMillis
            } else {
                val durationInterval = locationMillis - timeStamp
                if (durationInterval > 0) {
                    // Uncertainty grows by the elapsed seconds times speed squared. Example: 2000
                    // ms at 3 m/s adds 18.
                    variance += durationInterval * speed * speed / 1000
                    timeStamp = locationMillis
                }

                // The gain weighs the filter's variance against the fix's noise. Example: variance
                // 43 and accuracy 5 give k = 43/68 ≈ 0.63, so the estimate moves 63% toward the
                // fix and the variance drops to about 15.8.
                val k = variance / (variance + safeAccuracy * safeAccuracy)
                newLat = lat + k * (newLat - lat)
                newLng = lng + k * (newLng - lng)
                variance *= (1 - k)
            }
            return KalmanArguments(timeStamp, newLat, newLng, variance)
        }

        /**
         * The default variance of -1 marks a filter with no position yet.
         */
        class KalmanArguments(var timeStamp: Long = 0, var lat: Double = 0.0, var lng: Double = 0.0, var variance: Float = -1F)

    }

}
