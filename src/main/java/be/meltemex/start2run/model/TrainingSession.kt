/*
 * Records one running session and derives distance, effective time, speed, calories, heart-rate
 * figures, segment progress and completion from it. GPS fixes arrive through addWayPoint,
 * addSpeedWayPoint and addRawWayPoint, while setTreadmillStats and updateDistance overwrite the
 * distance directly. Timing depends on startTime, pausedTime and the activeTimes intervals, so
 * setStartTimeNow must run first: setPaused(true) and setEndTimeNow index the last activeTimes
 * entry. After setEndTimeNow fixes endTime, calculateEffectiveTime stops advancing. Assigning
 * training rebuilds runSessionSegments, and setActiveSegment records the distance and time
 * baselines that segment progress and updateFinishedRunSessionSegment subtract.
 */
package be.meltemex.start2run.model

import android.location.Location
import android.os.Build
import be.meltemex.start2run.extensions.toMeterPerSecond
import be.meltemex.start2run.service.model.gps.LocationStatus
import be.meltemex.start2run.service.model.gps.LocationWrapper
import be.meltemex.start2run.service.model.gps.WayPoint
import be.meltemex.start2run.utils.HeartZonesUtil
import be.meltemex.start2run.utils.location.LatLng
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.roundToInt

class TrainingSession(val meta: MutableMap<String, String>, val coachId: Int) : ITrainingSession {

    var trainingType = TrainingSessionType.OUTDOOR

    /**
     * Accepted GPS points; only these feed the session distance.
     */
    private val wayPoints = mutableListOf<WayPoint>()
    /**
     * Every fix in arrival order, paused ones included; the list grows without limit for the whole
     * session.
     */
    private val rawTrace = mutableListOf<RawWayPoint>()
    fun getWayPoints(): List<WayPoint> {
        return wayPoints
    }

    fun getRawTrace(): List<RawWayPoint> {
        return rawTrace
    }

    /**
     * With no training assigned, updateTrainingCompleted reports the session as completed.
     */
    val isFreeTraining: Boolean get() {
        return training == null
    }

    @get:JvmName("getStartTime")
    var startTime = 0L
        private set

    @get:JvmName("isCompleted")
    var isCompleted = false
        private set

    private var isPaused = false
    private var isPausedForDistanceInput: Boolean = false

    /**
     * Milliseconds spent paused, added on each resume and subtracted from elapsed time.
     */
    private var pausedTime = 0L
    private var lastPausedDate = 0L
    /**
     * Pausing for distance input never adds to pausedTime; it only freezes the end moment used for
     * effective time.
     */
    private var pausedForDistanceInputTime = 0L
    var endTime = 0L
        private set

    /**
     * Latest raw fixes, capped at LOCATIONS_TO_USE_FOR_NO_SPEED, used to detect standing still.
     */
    private val allSpeedWayPoints = mutableListOf<Pair<LatLng, Long>>()
    /**
     * Up to LOCATIONS_TO_USE_FOR_SPEED_CALCULATION positions, each at least 3 m from the previous
     * kept one, used for the reported speed.
     */
    private val validSpeedWayPoints = mutableListOf<Pair<LatLng, Long>>()

    override var distance = 0.0
        private set
    override var kcal: Int = 0
        private set

    var totalHeartRate = 0f
    var totalTimeSeconds = 0f
    /**
     * startTime is still 0 at construction, so the first heart-rate gap is huge;
     * onHeartRateReceived caps every gap at 2 s.
     */
    var lastReceivedHeartRateTime: Long = startTime
    var maxHeartRate = 0f
    /**
     * Distance and effective seconds at the last segment switch, the baselines for the active
     * segment's progress.
     */
    private var distanceOfLastSegmentChanged = 0.0
    private var timeOfLastSegmentChanged = 0
    override var activeSegment: Segment? = null
        private set
    override var activeSegmentActualValue = 0
        private set
    private var treadmillSpeed = 0f

    /**
     * Each pair is an active interval as start and end in ms; the open interval has a null end.
     */
    private val activeTimes = mutableListOf<Pair<Long, Long?>>()

    private val heartRateData = mutableListOf<UnsavedHeartBeatData>()

    /**
     * Built once at construction from the user's settings; null when the user has not set a heart
     * rate.
     */
    private val heartRateZones = if (HeartZonesUtil.hasUserSetHeartRate()) {
        IntensityLevel.values().filter { it.isHeartRateSupported }.map {
            it to HeartBeatZone(
                HeartZonesUtil.getMinHeartRateForUser(it),
                HeartZonesUtil.getMaxHeartRateForUser(it)
            )
        }.toList()
    } else null

    private var runSessionSegments: List<RunSessionSegment> = emptyList()

    fun setStartTimeNow() {
        startTime = System.currentTimeMillis()
        activeTimes.add((startTime to null))
    }

    fun setEndTimeNow() {
        // While paused, the end is the pause moment, so the paused tail is not counted as session
        // time.
        endTime = when {
            isPaused -> lastPausedDate
            isPausedForDistanceInput -> pausedForDistanceInputTime
            else -> System.currentTimeMillis()
        }
        // Make sure the last active time is ended
        if (activeTimes.last().second == null) activeTimes[activeTimes.lastIndex] =
            activeTimes.last().first to System.currentTimeMillis()

        // If there is a limit set, make sure the end time and distance do not exceed it
        val limitValueToCheckForTime: Int? = when (training?.limitType) {
            // With no training there is no cap; a NONE overall limit falls back to the segments
            // limit, treated as seconds unless it is a distance.
            null -> null
            LimitType.TIME -> training?.limit ?: 0
            LimitType.DISTANCE -> null
            LimitType.NONE -> when (training?.segmentsLimitType) {
                LimitType.TIME -> training?.segmentsLimit
                LimitType.DISTANCE -> null
                else -> training?.segmentsLimit
            }
        }
        // A distance cap comes from the overall limit first, otherwise from a distance segments
        // limit.
        val limitValueToCheckForDistance: Int? = when (training?.limitType) {
            LimitType.DISTANCE -> training?.limit ?: 0
            else -> when (training?.segmentsLimitType) {
                LimitType.DISTANCE -> training?.segmentsLimit
                else -> null
            }
        }
        val limitTime = limitValueToCheckForTime
        // The cap adds paused time back, e.g. start 1,000,000, paused 60,000, limit 1800 s gives a
        // latest end of 2,860,000 ms.
        if (null != limitTime) endTime =
            min(
                endTime,
                startTime + pausedTime + TimeUnit.SECONDS.toMillis(limitTime.toLong())
            )
        val limitDistance = limitValueToCheckForDistance
        // Indoor sessions keep their distance even above the limit.
        if (trainingType != TrainingSessionType.INDOOR && null != limitDistance) distance =
            min(distance, limitDistance.toDouble())
    }

    /**
     * For raw trace everything is added, also duplicate locations (based on position) and paused locations.
     */
    fun addRawWayPoint(
        location: Location,
        locationTimeMillis: Long,
        isPaused: Boolean,
        locationStatus: LocationStatus,
        locationStatusInfo: String?,
        heartRate: Int?,
    ): RawWayPoint {
        // Vertical accuracy exists only from API 26; older devices store 0.
        val verticalAccuracy =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.verticalAccuracyMeters else 0f

        val rawWaypoint = RawWayPoint(
            locationTimeMillis,
            location.latitude,
            location.longitude,
            location.altitude,
            location.speed,
            location.accuracy,
            verticalAccuracy,
            location.bearing,
            isPaused,
            locationStatus,
            locationStatusInfo,
            location.provider,
            heartRate
        )
        rawTrace.add(rawWaypoint)
        return rawWaypoint
    }

    /**
     * The all-points window stores the raw fix coordinates, while the valid window stores the
     * position chosen by usePredictedLocations.
     */
    fun addSpeedWayPoint(locationWrapper: LocationWrapper, usePredictedLocations: Boolean) {
        val newLocation = locationWrapper.getPosition(usePredictedLocations)
        allSpeedWayPoints.add(
            Pair(
                LatLng(
                    locationWrapper.location.latitude,
                    locationWrapper.location.longitude
                ),
                locationWrapper.locationTimeMillis
            )
        )
        // Don't keep too many locations in memory.
        if (allSpeedWayPoints.size > LOCATIONS_TO_USE_FOR_NO_SPEED) {
            // Dropping the oldest entry keeps the window at LOCATIONS_TO_USE_FOR_NO_SPEED points.
            allSpeedWayPoints.removeAt(0)
        }
        val lastValidSpeedWayPoint = validSpeedWayPoints.lastOrNull()?.first
        // With no valid point yet the comparison is against 0,0, so the first position is nearly
        // always kept.
        val lastValidSpeedWayPointLat = lastValidSpeedWayPoint?.latitude ?: 0.0
        val lastValidSpeedWayPointLng = lastValidSpeedWayPoint?.longitude ?: 0.0
        val distanceDifferenceMeter = calculateDistanceDiff(
            lastValidSpeedWayPointLat, lastValidSpeedWayPointLng,
            newLocation.latitude, newLocation.longitude
        )
        // Only keep locations at least 3 m from the last valid speed way point.
        if (distanceDifferenceMeter >= 3f) {
            validSpeedWayPoints.add(Pair(newLocation, locationWrapper.locationTimeMillis))
            // Don't keep too many locations in memory.
            if (validSpeedWayPoints.size > LOCATIONS_TO_USE_FOR_SPEED_CALCULATION) {
                validSpeedWayPoints.removeAt(0)
            }
        }
    }

    fun addWayPoint(
        locationWrapper: LocationWrapper,
        isPaused: Boolean,
        usePredictedLocations: Boolean,
        heartRate: Int?,
    ): WayPoint {
        val newLocation = locationWrapper.getPosition(usePredictedLocations)
        val lastWayPoint = wayPoints.lastOrNull()
        val newWayPoint = WayPoint(
            locationWrapper.location,
            newLocation, locationWrapper.locationTimeMillis, isPaused, heartRate
        )
        wayPoints.add(newWayPoint)

        // Only calculate distance for non-paused sessions.
        var newDistanceCalculated = 0f
        // The first waypoint adds nothing; a paused waypoint is stored but adds nothing, and the
        // next one measures from it, so movement during the pause is not counted.
        if (!isPaused && lastWayPoint != null) {
            newDistanceCalculated = calculateDistanceDiff(
                lastWayPoint.latitude, lastWayPoint.longitude,
                newLocation.latitude, newLocation.longitude
            )
        }
        distance += newDistanceCalculated
        updateActiveSegmentActualValue()
        return newWayPoint
    }

    /**
     * Treadmill readings replace the distance instead of adding to it, and the km/h speed is
     * stored in m/s for currentSpeed.
     */
    fun setTreadmillStats(distanceMeter: Float, speedKmH: Float) {
        distance = distanceMeter.toDouble()
        treadmillSpeed = speedKmH.toMeterPerSecond()
        updateActiveSegmentActualValue()
    }

    fun setPaused(paused: Boolean) {
        if (paused) {
            // A repeated pause keeps the first pause moment and does not close the interval again.
            if (!isPaused) {
                lastPausedDate = System.currentTimeMillis()
                activeTimes[activeTimes.lastIndex] =
                    activeTimes.last().first to System.currentTimeMillis()
            }
        } else {
            // Resuming adds the time since the pause and opens a new active interval.
            pausedTime += System.currentTimeMillis() - lastPausedDate
            activeTimes.add((System.currentTimeMillis() to null))
        }
        isPaused = paused
    }

    fun setPausedForDistanceInput(paused: Boolean) {
        if (paused && !isPausedForDistanceInput) pausedForDistanceInputTime =
            System.currentTimeMillis()
        isPausedForDistanceInput = paused
    }

    /**
     * Baselines are taken before the switch so the new segment starts counting from zero.
     */
    fun setActiveSegment(segment: Segment?) {
        distanceOfLastSegmentChanged = distance
        timeOfLastSegmentChanged = calculateEffectiveTime()
        activeSegment = segment
        updateActiveSegmentActualValue()
    }

    fun updateActiveSegmentActualValue() {
        val distance = this.distance
        activeSegmentActualValue = when {
            activeSegment == null -> 0
            // Distance segments count meters since the switch, all others effective seconds; e.g.
            // distance 1450.7 with baseline 1000.0 gives 450.
            activeSegment?.limitType == LimitType.DISTANCE -> (distance - distanceOfLastSegmentChanged).toInt()
            else -> calculateEffectiveTime() - timeOfLastSegmentChanged
        }
    }

    val isActiveSegmentCompleted: Boolean get() {
        return activeSegment?.let { activeSegmentActualValue >= it.limit } ?: false
    }

    /**
     * The remainder is in seconds or meters depending on the segment's limit type; with no segment
     * it is Integer.MAX_VALUE.
     */
    fun getTimeBeforeEndOfActiveSegment(): Int {
        return activeSegment?.let {
            it.limit - activeSegmentActualValue
        } ?: Integer.MAX_VALUE
    }

    override val nextSegment: Segment? get() {
        return training?.getNextSegmentAfterSegment(activeSegment)
    }

    override val currentSpeed: Float get() {
        val timeMillis = System.currentTimeMillis()

        if (isPaused) {
            return 0f
        }
        if (trainingType == TrainingSessionType.TREADMILL) {
            return treadmillSpeed
        }

        // Only fixes younger than LOCATIONS_FOR_SPEED_AGE count, so stale windows drop to no
        // points and speed 0.
        val recentAllSpeedWayPoints =
            allSpeedWayPoints.filter { timeMillis - it.second < LOCATIONS_FOR_SPEED_AGE }
        val allSpeedCalculation = calculateSpeed(recentAllSpeedWayPoints)

        // If even the unfiltered raw fixes show under 0.3 m/s, the runner is treated as standing
        // still before the 3 m filtered speed is consulted.
        if (allSpeedCalculation < MAX_SPEED_STANDING_STILL) {
            return 0f
        }

        val recentValidSpeedWayPoints =
            validSpeedWayPoints.filter { timeMillis - it.second < LOCATIONS_FOR_SPEED_AGE }
        val validSpeedCalculation = calculateSpeed(recentValidSpeedWayPoints)

        if (validSpeedCalculation < MAX_SPEED_STANDING_STILL) {
            return 0f
        }

        return validSpeedCalculation
    }

    fun isValidLocationForSpeed(location: LocationWrapper): Boolean {
        return location.status == LocationStatus.VALID
    }

    fun isValidNewLocation(
        location: LocationWrapper,
        isNewLocationMovedEnough: Boolean,
    ): Boolean {
        return location.status == LocationStatus.VALID && isNewLocationMovedEnough
    }

    fun isNewLocationMovedEnough(
        locationWrapper: LocationWrapper,
        usePredictedLocations: Boolean,
    ): Boolean {
        // With no waypoint yet, the distance is measured from 0,0, so the first location counts as
        // moved enough.
        val newLocation = locationWrapper.getPosition(usePredictedLocations)
        val lastWayPoint = wayPoints.lastOrNull()
        val lastWayPointLat = lastWayPoint?.latitude ?: 0.0
        val lastWayPointLng = lastWayPoint?.longitude ?: 0.0
        val distanceDifferenceMeter = calculateDistanceDiff(
            lastWayPointLat,
            lastWayPointLng,
            newLocation.latitude,
            newLocation.longitude
        )
        // 10m threshold for valid distance point.
        return distanceDifferenceMeter >= 10f
    }

    /**
     * Speed is the summed leg distances over the first-to-last time span; e.g. legs of 4 m and 6 m
     * over 4900 ms give 10 / 4.9 ≈ 2.04 m/s.
     */
    private fun calculateSpeed(locations: List<Pair<LatLng, Long>>): Float {
        val distances =
            locations.map { it.first }.zipWithNext { a, b ->
                calculateDistanceDiff(
                    a.latitude, a.longitude,
                    b.latitude, b.longitude
                )
            }
        val cumulativeDistance = distances.sum()
        val endTime = locations.lastOrNull()?.second ?: 0L
        val startTime = locations.firstOrNull()?.second ?: 0L
        val elapsedTime = endTime - startTime
        // Fewer than two points, or identical timestamps, give zero elapsed time and speed 0.
        return if (elapsedTime == 0L) {
            0f
        } else {
            // Elapsed time is converted to fractional seconds, so 4900 ms counts as 4.9 s.
            cumulativeDistance / (elapsedTime / 1000f)
        }
    }

    private fun calculateDistanceDiff(
        latA: Double, lonA: Double,
        latB: Double, lonB: Double,
    ): Float {
        val distResults = FloatArray(1)
        // With a one-element array, distanceBetween writes only the distance in meters into index
        // 0.
        Location.distanceBetween(
            latA,
            lonA,
            latB,
            lonB,
            distResults
        )
        return distResults.first()
    }

    fun updateCalories(userWeight: Float) {
        // averageSpeed in m/s times 3.6 gives km/h; e.g. 2.5 m/s, 70 kg, 1800 s gives (9 × 0.993 +
        // 0.3757) × 3.5 × 70 / 200 × 30 ≈ 342 kcal.
        kcal = (((averageSpeed * 3.6 * 0.993 + 0.3757) * 3.5 * userWeight) / 200 *
                (calculateEffectiveTime().toDouble() / 60)).toInt()
    }

    fun updateTrainingCompleted() {
        // Limits fall back to 0 when training or a limit is absent; each flag is only used for the
        // matching limit type.
        val isTimeLimitReached = calculateEffectiveTime() >= (training?.limit ?: 0)
        val isSegmentsTimeLimitReached = calculateEffectiveTime() >= (training?.segmentsLimit ?: 0)
        val isDistanceLimitReached = distance.toInt() >= (training?.limit ?: 0)
        val isSegmentsDistanceLimitReached = distance.toInt() >= (training?.segmentsLimit ?: 0)
        val currentTraining = training
        // A free training is always completed
        isCompleted = if (currentTraining == null) {
            true
        } else when (currentTraining.limitType) {
            LimitType.TIME -> when (currentTraining.segmentsLimitType) {
                LimitType.TIME, LimitType.NONE -> isTimeLimitReached
                // A time limit with distance segments completes when the segments distance is
                // reached within the time limit.
                LimitType.DISTANCE -> calculateEffectiveTime() <= (currentTraining.limit ?: 0) &&
                        isSegmentsDistanceLimitReached
            }
            LimitType.DISTANCE -> isDistanceLimitReached
            LimitType.NONE -> when (currentTraining.segmentsLimitType) {
                LimitType.DISTANCE -> isSegmentsDistanceLimitReached
                else -> isSegmentsTimeLimitReached
            }
        }
    }

    override val averageSpeed: Float get() {
        val effectiveTime = calculateEffectiveTime()
        // Meters per effective second, with time truncated to whole seconds.
        return if (effectiveTime == 0) 0f else distance.toFloat() / effectiveTime
    }

    override val averageHeartBeat: Float? get() {
        return if (totalHeartRate > 0) {
            // Time-weighted average, since each sample was added multiplied by its gap in seconds.
            if (totalTimeSeconds != 0f) totalHeartRate / totalTimeSeconds else 0f
        } else null
    }

    override val maxHeartBeat: Int? get() {
        return if (maxHeartRate > 0) maxHeartRate.roundToInt() else null
    }

    override fun calculateEffectiveTime(): Int {
        // Before the session starts, no time has elapsed.
        if (startTime == 0L) {
            return 0
        }
        val endTimeToUse = when {
            endTime != 0L -> endTime
            isPaused -> lastPausedDate
            isPausedForDistanceInput -> pausedForDistanceInputTime
            else -> System.currentTimeMillis()
        }
        // E.g. start 1,000,000, now 1,700,000, paused 100,000 gives 600 s.
        val timeMillis = endTimeToUse - startTime - pausedTime
        return (timeMillis / 1000).toInt()
    }

    fun getActiveTimes(): List<Pair<Long, Long?>> = activeTimes

    fun getHeartRateData() = heartRateData

    fun getHeartRateZones(): List<Pair<IntensityLevel, HeartBeatZone>>? = heartRateZones

    fun getRunSessionSegments() = runSessionSegments

    fun setRunSessionSegments(runSessionSegments: List<RunSessionSegment>) {
        this.runSessionSegments = runSessionSegments
    }

    override var training: Training? = null
    set(value) {
        field = value
        // Each assignment replaces the previous per-segment results; each entry holds either a
        // time or a distance limit, the other being zero.
        runSessionSegments = value?.segments?.map {
            val segmentLimitTime = if (it.limitType == LimitType.TIME) it.limit else 0
            val segmentLimitDistance =
                if (it.limitType == LimitType.DISTANCE) it.limit.toDouble() else 0.0
            RunSessionSegment(
                it.id, segmentLimitTime, segmentLimitDistance, it.intensityLevel
            )
        }.orEmpty()
    }

    fun onHeartRateReceived(value: Float): UnsavedHeartBeatData? {
        var res: UnsavedHeartBeatData? = null

        if (value > 0f) {
            // The gap is truncated to whole seconds and capped at 2, so a 1500 ms gap weighs 1 and
            // a 5000 ms gap weighs 2.
            val timeDifference = System.currentTimeMillis().minus(lastReceivedHeartRateTime)
            val timeDifferenceSeconds =
                min(TimeUnit.MILLISECONDS.toSeconds(timeDifference), 2L).toFloat()

            totalHeartRate += value * timeDifferenceSeconds
            totalTimeSeconds += timeDifferenceSeconds
            lastReceivedHeartRateTime = System.currentTimeMillis()

            if (maxHeartRate < value) {
                maxHeartRate = value
            }

            // Store at most one heart rate sample per second
            if (System.currentTimeMillis() >= (
                        (heartRateData.lastOrNull()?.time ?: 0L) + TimeUnit.SECONDS.toMillis(1L)
                        )
            ) {
                // Each stored sample records the distance covered at that moment.
                res = UnsavedHeartBeatData(
                    value.roundToInt(),
                    distance,
                    System.currentTimeMillis()
                )

                heartRateData.add(res)
            }
        }
        return res
    }

    /**
     * Finds the entry by segment id and fills in the distance and time since the last switch; it
     * must be called before setActiveSegment moves the baselines.
     */
    fun updateFinishedRunSessionSegment(segment: Segment): RunSessionSegment? {
        val runSessionSegment = runSessionSegments.firstOrNull {
            it.segmentId == segment.id
        }

        runSessionSegment?.let {
            it.distance = distance - distanceOfLastSegmentChanged
            it.time = calculateEffectiveTime() - timeOfLastSegmentChanged
        }

        return runSessionSegment
    }

    /**
     * Overwrites the distance, as setTreadmillStats does, without updating segment progress.
     */
    fun updateDistance(distanceMeter: Int) {
        this.distance = distanceMeter.toDouble()
    }

    companion object {
        private const val LOCATIONS_TO_USE_FOR_SPEED_CALCULATION: Int = 5
        /**
         * Speed windows ignore fixes older than 15 s.
         */
        private val LOCATIONS_FOR_SPEED_AGE = TimeUnit.SECONDS.toMillis(15)
        private const val LOCATIONS_TO_USE_FOR_NO_SPEED: Int = 3
        private const val MAX_SPEED_STANDING_STILL: Float = 0.3f /*m/s*/
    }
}
