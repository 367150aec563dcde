/*
 * Runs one training session from the spoken warm-up through to the final results. A chain of audio
 * instructions moves the warm-up along: each step starts from onInstructionCompleted, and the last
 * step is a countdown. After the countdown, the run begins once GPS is good enough; treadmill and
 * indoor sessions need no GPS. During the run, a one-second timer, GPS fixes, treadmill stats and
 * heart-rate readings all feed the shared TrainingSession. The timer, GPS fixes and treadmill
 * stats then call updateTrainingSession, which moves through the segments and ends the session
 * when the plan runs out. Fire-and-forget DataManager writes, keyed by the session start time,
 * store the progress, and the registered listeners are told about state, segment, connection and
 * completion changes.
 */
package be.meltemex.start2run.service

import android.content.Context
import android.util.Log

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.LimitType
import be.meltemex.start2run.model.RawWayPoint
import be.meltemex.start2run.model.RunSessionMeta
import be.meltemex.start2run.model.RunSessionSegment
import be.meltemex.start2run.model.Segment
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.model.TrainingSession
import be.meltemex.start2run.model.TrainingSessionConnectionState
import be.meltemex.start2run.model.TrainingSessionType
import be.meltemex.start2run.model.TrainingState
import be.meltemex.start2run.model.UnsavedHeartBeatData
import be.meltemex.start2run.service.model.gps.GPSStatus
import be.meltemex.start2run.service.model.gps.LocationStatus
import be.meltemex.start2run.service.model.gps.LocationWrapper
import be.meltemex.start2run.service.model.gps.WayPoint
import be.meltemex.start2run.service.model.speech.SpeechEvent
import be.meltemex.start2run.utils.BLEConnectionHelper
import be.meltemex.start2run.utils.BluetoothDeviceHelper
import be.meltemex.start2run.utils.HeartZonesUtil
import be.meltemex.start2run.utils.PowerManagerHelper
import be.meltemex.start2run.utils.PreferencesHelper

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Acts as the listener for GPS tracking, the instruction player, the treadmill and BLE heart rate.
 * Its Rx timers and database writes deliver their results on the Android main thread through
 * observeOn.
 */
class DefaultTrainingSessionService(context: Context) : ITrainingSessionService, IGPSTrackingListener, IInstructionPlayerListener, BluetoothDeviceHelper.Listener, BLEConnectionHelper.ConnectionListener{
    companion object {
        /**
         * A random encouragement or tip can only play after 300 effective seconds, and this same
         * minimum is subtracted when the random delay range is worked out.
         */
        private const val MINIMUM_SECONDS_TIP_OR_RANDOM_ENCOURAGEMENT = 5 * 60
        /**
         * A TIME segment's successor is announced when the current segment has 10 seconds left. A
         * random item that would land near such an announcement is pushed 2 * 10 + 1 = 21 seconds
         * later.
         */
        private const val TIME_BEFORE_ANNOUNCING_NEXT_SEGMENT = 10
    }

    /**
     * Only updateTrainingState writes this field. Transient states such as PREPARE or COUNTDOWN
     * reach the listeners without being stored here.
     */
    private var trainingState = TrainingState.NO_GPS
    /**
     * The same instance is handed to the instruction player at construction, and every DataManager
     * write is keyed by its startTime.
     */
    private var trainingSession = TrainingSession(RunSessionMeta.createDefault(), PreferencesHelper.getCoachId())

    private val trainingSessionListeners: MutableList<ITrainingSessionListener> = ArrayList()

    /**
     * Set when onAllSegmentsCompleted already played SESSION_RESULT_FINISH for an indoor session,
     * so that stopTrainingSession then plays only the stats.
     */
    private var didPlaySessionResultFinish = false
    /**
     * Becomes true once the session-start speech is done. A first GPS fix that arrives later can
     * then start the first segment intro by itself.
     */
    private var isReadyToStartFirstSegmentIntro = false
    private var firstGpsSignalFound = false
    /**
     * Set when the countdown completes. Until then GPS fixes are not recorded and treadmill stats
     * are ignored.
     */
    private var mayStartTraining = false
    /**
     * For outdoor sessions this is set by a good fix in READY. For treadmill and indoor sessions
     * it is set at start. Together with mayStartTraining, whichever of the two becomes true second
     * leads to startRunning.
     */
    private var gpsSignalToStartRunningFound = false
    /**
     * Set by startRunning. stopTrainingSession uses it to tell whether the warm-up finished, and
     * onDeviceStateChanged ends the session only when it is true.
     */
    private var isRunning = false
    /**
     * Stops the next-segment announcement from repeating on every tick during the last 10 seconds
     * of a segment. It is reset each time a new segment becomes active.
     */
    private var didPlayNextSegmentIntroduction = false

    private var bluetoothDeviceHelper: BluetoothDeviceHelper? = null
    private var bleConnectionHelper: BLEConnectionHelper
    private var gpsTrackingService: IGPSTrackingService = NewGPSTrackerService(context)
    private var instructionPlayerService: IInstructionPlayerService = DefaultInstructionPlayerService(context, trainingSession)

    private var powerManagerHelper: PowerManagerHelper = PowerManagerHelper(context)
    private var batteryDisposable: Disposable? = null

    /**
     * Holds the one-second training timer. It is only ever cleared, never disposed, so that resume
     * or cancel can add a fresh timer.
     */
    private val intervalDisposables = CompositeDisposable()
    /**
     * Holds the DataManager writes. It is disposed only in destroy, so writes started by
     * stopTrainingSession can still finish.
     */
    private val databaseDisposables = CompositeDisposable()
    /**
     * Also serves as a guard: the countdown starts only while this is null. The intro timer and
     * the SECTION_* completion both call onFirstSegmentIntroCompleted, and only the first of them
     * starts the countdown.
     */
    private var countDownWithoutAudioDisposable: Disposable? = null
    private var countDownDisposables = CompositeDisposable()

    /**
     * Each timer tick lowers both counters by one. The item plays once its counter is at or below
     * zero.
     */
    private var secondsBeforeNextEncouragement = MINIMUM_SECONDS_TIP_OR_RANDOM_ENCOURAGEMENT
    private var secondsBeforeNextTip = MINIMUM_SECONDS_TIP_OR_RANDOM_ENCOURAGEMENT

    /**
     * Each of these counts is capped at 3 plays per session by the checks in startTrainingTimer.
     */
    private var randomTipPlayed = 0
    private var randomEncouragementPlayed = 0

    private var instructionsEnabled = true

    private var enableLogging = true
    /**
     * Attached to waypoints and raw waypoints. It is null when BLE is not connected or the last
     * reading was 0.
     */
    private var currentHeartRate: Int? = null

    /**
     * Both preferences are read once at construction, so changing them during a session has no
     * effect on it.
     */
    private val saveRawTrace = PreferencesHelper.getUserSaveRawTrace()
    private val usePredictedLocations = PreferencesHelper.getUserUsePredictedLocations()

    init {
        gpsTrackingService.addListener(this)
        instructionPlayerService.addListener(this)

        instructionsEnabled = PreferencesHelper.getTrainingInstructionsEnabled()
        // Registered under this object's key and removed in destroy. The callback acts only on a
        // real change, and turning instructions off also stops the speech that is playing.
        PreferencesHelper.startListeningForChangesInTrainingInstructionsEnabled(this) { enabled ->
            if (enabled != instructionsEnabled) {
                instructionsEnabled = enabled
                if (!enabled) {
                    instructionPlayerService.stopPlaying()
                }
            }
        }

        // A shared singleton. This service only adds and removes its own connection listener on
        // it.
        bleConnectionHelper = BLEConnectionHelper.getInstance()

        bleConnectionHelper.addConnectionListener(this)

    }

    // ITrainingSessionService

    override fun startTrainingSession(training: Training?, trainingType: TrainingSessionType, deviceAddress: String?) {
        // Only a treadmill session gets a device helper, using an empty address when none is
        // given. For every other type the helper stays null, so each bluetoothDeviceHelper?. call
        // does nothing.
        log("startTrainingSession")

        bluetoothDeviceHelper = if (trainingType == TrainingSessionType.TREADMILL) BluetoothDeviceHelper.getInstance(deviceAddress ?: "") else null

        bluetoothDeviceHelper?.setReconnectAutomatically(true)
        bluetoothDeviceHelper?.addListener(this)

        bluetoothDeviceHelper?.let {
            // Sends the current treadmill connection state right away, so listeners don't have to
            // wait for the next change.
            updateConnectionStateListeners(TrainingSessionConnectionState.Treadmill(it.connectionState))
        }

        if (trainingType == TrainingSessionType.INDOOR) {
            updateConnectionStateListeners(TrainingSessionConnectionState.Indoor)
        }

        trainingSession.training = training
        trainingSession.trainingType = trainingType
        // The first random delays are drawn before the run starts, so effective time still counts
        // as zero in the range formula.
        updateSecondsBeforeNextEncouragement()
        updateSecondsBeforeNextTip()
        updateTrainingState(TrainingState.STARTING)
        // Only outdoor sessions track GPS. Treadmill and indoor sessions set both GPS flags, so
        // the warm-up waits only on speech and the countdown.
        if (trainingType != TrainingSessionType.TREADMILL && trainingType != TrainingSessionType.INDOOR) {
            gpsTrackingService.startTracking()
        } else {
            firstGpsSignalFound = true
            gpsSignalToStartRunningFound = true
        }
        // Each following warm-up step starts from onInstructionCompleted, as the flow table
        // further down shows.
        startIntroduction()
    }

    override fun pauseTraining() {
        log("pauseTraining")

        // Stopping the tick freezes the status-update timing and the random-item counters. The
        // last active-time pair is saved after setPaused, so it reflects whatever setPaused
        // recorded.
        stopTrainingTimer()
        trainingSession.setPaused(true)

        trainingSession.getActiveTimes().lastOrNull()?.let {
            saveActiveTime(it.first, it.second)
        }
        updateTrainingState(TrainingState.PAUSED)
        instructionPlayerService.playInstruction(SpeechEvent.SESSION_PAUSE)
    }

    override fun resumeTraining() {
        log("resumeTraining")

        // Resuming saves no active time. The interval that opens here is saved on the next pause
        // or on stop.
        startTrainingTimer()
        trainingSession.setPaused(false)
        updateTrainingState(TrainingState.STARTED)
        instructionPlayerService.playInstruction(SpeechEvent.SESSION_RESUME)
    }

    override fun startUpdateDistanceState() {
        log("startUpdateDistanceState")

        // Does nothing when already updating or stopped, so a repeated call cannot overwrite the
        // remembered PAUSED origin. The stored state records whether the session was paused when
        // input began.
        if (trainingState != TrainingState.UPDATING_DISTANCE
                && trainingState != TrainingState.UPDATING_DISTANCE_WHILE_PAUSED
                && trainingState != TrainingState.STOPPED
        ) {
            stopTrainingTimer()
            trainingSession.setPausedForDistanceInput(true)
            updateTrainingState(if (trainingState == TrainingState.PAUSED) TrainingState.UPDATING_DISTANCE_WHILE_PAUSED else TrainingState.UPDATING_DISTANCE)
        }
    }

    override fun cancelUpdateDistanceState() {
        log("cancelUpdateDistanceState")

        // The timer restarts only when the session was not paused before. For example, PAUSED →
        // UPDATING_DISTANCE_WHILE_PAUSED → cancel returns to PAUSED with no timer running.
        if (trainingState != TrainingState.UPDATING_DISTANCE_WHILE_PAUSED) startTrainingTimer()

        trainingSession.setPausedForDistanceInput(false)
        updateTrainingState(if (trainingState == TrainingState.UPDATING_DISTANCE_WHILE_PAUSED) TrainingState.PAUSED else TrainingState.STARTED)
    }

    override fun updateTrainingDistance(distanceMeter: Int) {
        // This method itself triggers no recalculation or listener update. The next tick, or stop,
        // picks up the new distance.
        trainingSession.updateDistance(distanceMeter)
    }

    override fun stopTrainingSession() {
        log("stopTrainingSession")

        // Makes the stop idempotent. For example, a treadmill stop report after the session has
        // already stopped returns here.
        if (trainingState == TrainingState.STOPPED) return

        stopTrainingUpdates()

        trainingSession.setEndTimeNow()

        // When the session is paused, pauseTraining already saved the last interval, so it is
        // saved again only when the session was active at stop time.
        trainingSession.getActiveTimes().lastOrNull()?.let {
            if (trainingState != TrainingState.PAUSED && trainingState != TrainingState.UPDATING_DISTANCE_WHILE_PAUSED) {
                saveActiveTime(it.first, it.second)
            }

        }
        // The final stats are computed and stored before STOPPED goes out, so listeners reacting
        // to STOPPED see the final values.
        recalculateTrainingSessionStats()
        updateTrainingSessionListeners()
        updateTrainingState(TrainingState.STOPPED)

        // There are three endings. If the warm-up never finished, listeners get completion at once
        // and no speech plays. If the plan was completed and the finish speech hasn't played,
        // FINISH plays and then STATS through the callbacks. Otherwise STATS plays directly, and
        // its completion notifies the listeners.
        if (!isRunning) {
            // Warmup was never completed.
            for (mListener in trainingSessionListeners) {
                mListener.onTrainingSessionCompleted()
            }
        } else if (!didPlaySessionResultFinish && !trainingSession.isFreeTraining && trainingSession.isCompleted) {
            // Play session result finish before session result stats.
            // This speech event will have a callback when completed.
            // Playing of session result stats speech event will be triggered when onInstructionCompleted is called with SESSION_RESULT_FINISH.
            instructionPlayerService.playInstruction(SpeechEvent.SESSION_RESULT_FINISH)
        } else {
            // Play session result stats speech event.
            instructionPlayerService.playInstruction(SpeechEvent.SESSION_RESULT_STATS)
        }
        Log.d("StartToRun", "TrainingSession Stopped")

    }

    override fun destroy() {
        // Releases the treadmill, BLE, preference and speech hooks. The database disposables are
        // disposed last, which cancels any write still pending.
        log("destroy")

        stopTrainingUpdates()

        bluetoothDeviceHelper?.disconnectFromDevice()
        bleConnectionHelper.removeConnectionListener(this)

        PreferencesHelper.stopListeningForChangesInTrainingInstructionsEnabled(this)
        instructionPlayerService.removeListener(this)
        instructionPlayerService.stopPlaying()

        databaseDisposables.dispose()
    }

    override fun onLowMemory() {
        // The flag is written to storage only after startRunning has set startTime. Before that it
        // stays in meta until the first insert.
        trainingSession.meta.put("memory_warning", "true")
        if (trainingSession.startTime != 0L) {
            updateRunSession()
        }
    }

    override fun addListener(trainingSessionListener: ITrainingSessionListener) {
        log("add ITrainingSessionListener")
        // There is no duplicate check, so a listener added twice receives every event twice.
        trainingSessionListeners.add(trainingSessionListener)
    }

    override fun removeListener(trainingSessionListener: ITrainingSessionListener) {
        log("remove ITrainingSessionListener")
        trainingSessionListeners.remove(trainingSessionListener)
    }

    // Private

    private fun stopTrainingUpdates() {
        // Shared by stop and destroy. It turns off treadmill reconnection before stopping the
        // device and detaching from it.
        stopTrainingTimer()
        gpsTrackingService.stopTracking()
        bluetoothDeviceHelper?.setReconnectAutomatically(false)
        bluetoothDeviceHelper?.stopDevice()
        bluetoothDeviceHelper?.removeListener(this)
        batteryDisposable?.dispose()
        countDownWithoutAudioDisposable?.dispose()
        // Unlike intervalDisposables, this composite is disposed rather than cleared. RxJava
        // disposes anything added to a disposed composite immediately.
        countDownDisposables.dispose()
    }

    private fun updateTrainingSessionListeners() {
        for (listener in trainingSessionListeners) {
            listener.onTrainingSessionChanged(trainingSession)
        }
    }

    private fun updateTrainingState(newTrainingState: TrainingState) {
        // The only place the stored state changes. Listeners are called synchronously, in the
        // order they were added.
        trainingState = newTrainingState

        log("TrainingState: $newTrainingState")

        for (listener in trainingSessionListeners) {
            listener.onTrainingStateChanged(trainingState)
        }
    }

    private fun updateTransientTrainingState(transientTrainingState: TrainingState) {
        // Informs listeners without changing trainingState, so checks such as trainingState ==
        // STARTING in onUserLocationChanged still see the stored value.
        for (listener in trainingSessionListeners) {
            listener.onTrainingStateChanged(transientTrainingState)
        }
    }

    private fun updateConnectionStateListeners(state: TrainingSessionConnectionState) {
        for (listener in trainingSessionListeners) {
            listener.onConnectionStateChanged(state)
        }
    }

    private fun log(message: String) {
        if (enableLogging) {
            Log.d("StartToRun", "DefaultTrainingSessionService : $message")
        }
    }

    // IGPSTrackingListener

    override fun onGPSStatusChanged(gpsStatus: GPSStatus) {
        updateConnectionStateListeners(TrainingSessionConnectionState.Gps(gpsStatus))
    }

    override fun onUserLocationChanged(locationWrapper : LocationWrapper) {
        // The first good-enough fix while STARTING moves the session to READY. If the
        // session-start speech is already over, the first segment intro starts here; otherwise
        // onSessionStartCompleted starts it later.
        if (trainingState == TrainingState.STARTING && locationWrapper.gpsStatus.isEnoughToStartTraining) {
            firstGpsSignalFound = true
            updateTrainingState(TrainingState.READY)
            if (isReadyToStartFirstSegmentIntro) {
                startFirstSegmentIntro()
            }
        } else if (mayStartTraining) {
            if (trainingState == TrainingState.READY && locationWrapper.gpsStatus.isEnoughToStartTraining) {
                gpsSignalToStartRunningFound = true
                startRunning()
            }

            // Computed once, so the raw-trace status and the waypoint check both rely on the same
            // answer.
            val isNewLocationMovedEnough = trainingSession.isNewLocationMovedEnough(locationWrapper, usePredictedLocations)

            var status = locationWrapper.status

            // A valid fix that didn't move far enough is relabeled only for the raw trace entry.
            if (status == LocationStatus.VALID && !isNewLocationMovedEnough) {
                status = LocationStatus.NOT_MOVED_ENOUGH
            }

            // Raw points are kept only after startRunning has set startTime, because each save is
            // keyed by it.
            if (saveRawTrace && trainingSession.startTime != 0L) {
                val rawWayPoint = trainingSession.addRawWayPoint(locationWrapper.location, locationWrapper.locationTimeMillis, trainingState === TrainingState.PAUSED, status, locationWrapper.statusInfo, currentHeartRate)

                saveRawWayPoint(rawWayPoint)
            }

            // Speed samples and path waypoints are accepted separately, each under its own
            // validity check.
            if (trainingSession.isValidLocationForSpeed(locationWrapper)) {
                trainingSession.addSpeedWayPoint(locationWrapper, usePredictedLocations)
            }

            // An accepted waypoint is stored and then triggers the full recalculation and segment
            // check.
            if (trainingSession.isValidNewLocation(locationWrapper, isNewLocationMovedEnough)) {
                val wayPoint = trainingSession.addWayPoint(locationWrapper, trainingState === TrainingState.PAUSED, usePredictedLocations, currentHeartRate)
                saveWayPoint(wayPoint)
                updateTrainingSession()
            }
        }
    }

    // BluetoothDeviceHelper.Listener

    override fun onConnectionChanged(state: BluetoothDeviceHelper.ConnectionState) {
        updateConnectionStateListeners(TrainingSessionConnectionState.Treadmill(state))
    }

    override fun onReconnectionTimeout() {
        for (listener in trainingSessionListeners) {
            listener.onUnableToReconnectToTreadmill()
        }
    }

    override fun onStatsUpdated(stats: BluetoothDeviceHelper.BluetoothDeviceStats) {
        // Treadmill stats are only taken into account once the countdown has completed.
        if (mayStartTraining) {
            trainingSession.setTreadmillStats(stats.distance, stats.speed)
            updateTrainingSession()
        }
    }

    override fun onDeviceStateChanged(isStopped: Boolean) {
        // A treadmill that reports stopped ends the session only once running. During the warm-up
        // the report is ignored.
        if ((isRunning && isStopped)) {
            stopTrainingSession()
        }
    }

    // BLEConnectionHelper.ConnectionListener

    override fun onConnectionStateChanged(state: BLEConnectionHelper.BLEConnectionState) {
        // Any state other than CONNECTED clears the heart rate, so the last value is not attached
        // to later waypoints.
        if (state != BLEConnectionHelper.BLEConnectionState.CONNECTED) {
            currentHeartRate = null
        }
    }

    override fun onUnableToConnect() {

    }

    override fun onHeartRateReceived(heartRate: Int) {
        // A reading of 0 clears currentHeartRate, but the raw value is still passed on while
        // STARTED. Paused and distance-input states do not store heart rate.
        currentHeartRate = if (heartRate != 0) heartRate else null

        if (trainingState === TrainingState.STARTED) {
            val heartBeatData = trainingSession.onHeartRateReceived(heartRate.toFloat())
            heartBeatData?.let {
                saveHeartRate(it)
            }
        }
    }

    private fun recalculateTrainingSessionStats() {
        // Runs in this order: calories from the current user weight, the completion flag, the
        // active segment's actual value, and then a write of the whole session.
        trainingSession.updateCalories(PreferencesHelper.getUserWeight())
        trainingSession.updateTrainingCompleted()
        trainingSession.updateActiveSegmentActualValue()

        updateRunSession()
    }

    private fun updateTrainingSession() {
        // Called on every timer tick, every accepted waypoint, every treadmill stats update, and
        // once from startRunning.
        recalculateTrainingSessionStats()

        val activeSegment = trainingSession.activeSegment

        // Announces the next segment once, when a TIME segment has 10 seconds or less left. For
        // example, a 120 s segment with 9 s remaining passes the check, and
        // didPlayNextSegmentIntroduction then blocks the remaining ticks.
        if (activeSegment != null && !trainingSession.isActiveSegmentCompleted &&
                activeSegment.limitType == LimitType.TIME &&
                trainingSession.getTimeBeforeEndOfActiveSegment() <= TIME_BEFORE_ANNOUNCING_NEXT_SEGMENT
                && !didPlayNextSegmentIntroduction) {

            val nextSegment = trainingSession.nextSegment

            nextSegment?.let {
                playNextSegmentIntroduction(it)
                didPlayNextSegmentIntroduction = true
            }
        }

        // Free trainings never change segment. Otherwise, a finished segment is stored, and the
        // next one becomes active with its treadmill speed. When there is no next segment, the
        // session ends through onAllSegmentsCompleted.
        if (!trainingSession.isFreeTraining && (trainingSession.activeSegment == null || trainingSession.isActiveSegmentCompleted)) {

            trainingSession.activeSegment?.let {
                val updatedSegment = trainingSession.updateFinishedRunSessionSegment(it)

                updatedSegment?.let {
                    updateRunSessionSegment(it)
                }
            }

            val nextSegment = trainingSession.nextSegment

            nextSegment?.let {
                trainingSession.setActiveSegment(it)
                didPlayNextSegmentIntroduction = false
                bluetoothDeviceHelper?.setDeviceSpeed(PreferencesHelper.getSpeedForIntensityLevel(it.intensityLevel))
                notifySegmentChange(it)
            } ?: onAllSegmentsCompleted()
        }

        // A time-limited training whose current segment is distance-based ends once effective time
        // reaches the training limit. For example, a limit of 1800 ends the session at 1800
        // effective seconds, even in the middle of the segment.
        if (trainingSession.training?.limitType == LimitType.TIME && trainingSession.activeSegment?.limitType == LimitType.DISTANCE
                && trainingSession.calculateEffectiveTime() >= (trainingSession.training?.limit ?: 0)) {

            onAllSegmentsCompleted()
        }

        updateTrainingSessionListeners()
    }

    // Play audio instructions
    private fun onAllSegmentsCompleted() {
        // An indoor session has no tracked distance, so the finish speech plays now and the
        // session moves into distance input instead of stopping. The flag makes a later stop play
        // only the stats.
        if(trainingSession.trainingType == TrainingSessionType.INDOOR) {
            didPlaySessionResultFinish = true
            instructionPlayerService.playInstruction(SpeechEvent.SESSION_RESULT_FINISH)
            startUpdateDistanceState()
        } else {
            stopTrainingSession()
        }

    }

    /*
                                *** warm up training flow ***
        *************************************************************************************
        INTRODUCTION        onIntroductionCompleted         startSessionStart
        SESSION_START       onSessionStartCompleted         startFirstSegmentIntro
        SECTION_*           onFirstSegmentIntroCompleted    startCountDown
        COUNTDOWN           onCountDownCompleted            startRunning
        *************************************************************************************
    */

    private fun startIntroduction() {
        instructionPlayerService.playInstruction(SpeechEvent.INTRODUCTION)
    }

    private fun onIntroductionCompleted() {
        startSessionStart()
    }

    private fun startSessionStart() {
        // A free training skips the session-start speech and goes straight on, synchronously.
        if (!trainingSession.isFreeTraining) {

            // The training's segmentsLimitType picks between the distance wording and the time
            // wording.
            val event = if (trainingSession.training?.segmentsLimitType == LimitType.DISTANCE)
                SpeechEvent.SESSION_START_DISTANCE
            else
                SpeechEvent.SESSION_START_TIME

            instructionPlayerService.playInstruction(event)
        } else {
            onSessionStartCompleted()
        }
    }

    private fun onSessionStartCompleted() {
        // Without GPS, listeners briefly see NO_GPS. The chain then waits until
        // onUserLocationChanged finds a good-enough fix.
        isReadyToStartFirstSegmentIntro = true

        if (!firstGpsSignalFound) {
            updateTransientTrainingState(TrainingState.NO_GPS)
        } else {
            startFirstSegmentIntro()
        }
    }

    private fun startFirstSegmentIntro() {
        // Start an introduction of the first segment if not free training,
        // otherwise continue directly to the countdown.
        if (!trainingSession.isFreeTraining) {
            updateTransientTrainingState(TrainingState.PREPARE)

            // The callback gets the intro duration in milliseconds, and the countdown is set to
            // start 4.5 s before the intro ends. For example, 7000 ms gives a 2500 ms timer, and
            // any intro shorter than 4500 ms gives 0.
            playNextSegmentIntroduction(trainingSession.nextSegment) { duration ->
                val disposable = Completable
                        .timer(Math.max(0L, duration - 4500L), TimeUnit.MILLISECONDS)
                        .onErrorComplete()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                ::onFirstSegmentIntroCompleted,
                                {}
                        )

                countDownDisposables.add(disposable)
            }

        } else {
            onFirstSegmentIntroCompleted()
        }
    }

    private fun onFirstSegmentIntroCompleted() {
        // Guards against the second caller, since the intro timer and the SECTION_* speech
        // completion both arrive here.
        if (countDownWithoutAudioDisposable == null) {
            startCountDown()
        }
    }

    private fun startCountDown() {
        // A free training waits 5 s and plays its own COUNTDOWN speech. A planned training waits 3
        // s and plays no separate COUNTDOWN event. The treadmill timer is delaySeconds − 3, so 2 s
        // for free training and 0 s for planned training.
        val delaySeconds: Long = if (trainingSession.isFreeTraining) 5 else 3

        // The bluetooth device is started 3 seconds before the countdown completes.
        countDownWithoutAudioDisposable = Completable
                .timer(delaySeconds, TimeUnit.SECONDS)
                .onErrorComplete()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        ::onCountDownCompleted,
                        {}
                )

        val disposable = Completable
                .timer(delaySeconds - 3L, TimeUnit.SECONDS)
                .onErrorComplete()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {bluetoothDeviceHelper?.startDevice()},
                        {}
                )
        countDownDisposables.add(disposable)

        if (trainingSession.isFreeTraining) {
            instructionPlayerService.playInstruction(SpeechEvent.COUNTDOWN)
        }

        updateTransientTrainingState(TrainingState.COUNTDOWN)

    }

    private fun onCountDownCompleted() {
        // For outdoor sessions, gpsSignalToStartRunningFound can only be set after this flag is
        // true, so the run starts on the next good-enough fix. Treadmill and indoor sessions start
        // right here.
        mayStartTraining = true
        if (gpsSignalToStartRunningFound) {
            startRunning()
        }
    }

    private fun startRunning() {
        isRunning = true

        val batteryLevel = powerManagerHelper.getBatteryPercentage().toString()

        // The start time must be set before saveRunSession, because it keys every later write.
        // battery_level_end starts equal to the start value and is refreshed every minute.
        trainingSession.setStartTimeNow()

        trainingSession.meta.put("battery_level_start", batteryLevel)
        trainingSession.meta.put("battery_level_end", batteryLevel)
        trainingSession.meta.put("battery_saver_enabled", (!powerManagerHelper.isIgnoringBatteryOptimizations()).toString())
        // Stored as an empty string when there is no treadmill.
        trainingSession.meta.put("treadmill", bluetoothDeviceHelper?.deviceId ?: "")

        saveRunSession()

        if (trainingSession.isFreeTraining) {
            // A free training has no segment to set the treadmill speed, so it runs at RECOVERY
            // speed.
            bluetoothDeviceHelper?.setDeviceSpeed(PreferencesHelper.getSpeedForIntensityLevel(IntensityLevel.RECOVERY))
        }
        // STARTED is set before the timer and the first updateTrainingSession. That first update
        // activates the first segment or checks completion.
        updateTrainingState(TrainingState.STARTED)

        startTrainingTimer()
        startBatteryTimer()
        updateTrainingSession()
    }

    private fun onSessionResultFinishCompleted() {
        // Continues to the stats only once stopped. An indoor FINISH played from
        // onAllSegmentsCompleted happens while still running, so nothing follows until
        // stopTrainingSession plays STATS.
        if (trainingState == TrainingState.STOPPED) {
            instructionPlayerService.playInstruction(SpeechEvent.SESSION_RESULT_STATS)
        }
    }

    // IInstructionPlayerListener

    override fun onInstructionCompleted(speechEvent: SpeechEvent,error: Exception?) {
        Log.i("TAAG","onInstructionCompleted: $speechEvent")
        // Moves to the next warm-up step based on the completed speech. The error argument is not
        // checked, so a speech that failed advances the flow too.
        when (speechEvent) {
            SpeechEvent.INTRODUCTION -> onIntroductionCompleted()
            SpeechEvent.SESSION_START_TIME -> onSessionStartCompleted()
            SpeechEvent.SESSION_START_DISTANCE -> onSessionStartCompleted()
            SpeechEvent.SECTION_WALK,
            SpeechEvent.SECTION_RUN,
            SpeechEvent.SECTION_ZONE1,
            SpeechEvent.SECTION_ZONE1_EXACT,
            SpeechEvent.SECTION_ZONE2,
            SpeechEvent.SECTION_ZONE2_EXACT,
            SpeechEvent.SECTION_ZONE3,
            SpeechEvent.SECTION_ZONE3_EXACT,
            SpeechEvent.SECTION_ZONE4,
            SpeechEvent.SECTION_ZONE4_EXACT,
            SpeechEvent.SECTION_ZONE5,
            SpeechEvent.SECTION_ZONE5_EXACT -> onFirstSegmentIntroCompleted()
            SpeechEvent.SESSION_RESULT_FINISH -> onSessionResultFinishCompleted()
            SpeechEvent.SESSION_RESULT_STATS -> {
                // The STATS completion is what tells listeners the session is over after a run. If
                // the warm-up never finished, stopTrainingSession tells them instead.
                for (listener in trainingSessionListeners) { listener.onTrainingSessionCompleted() }
            }
            else -> {}
        }
    }

    private fun notifySegmentChange(segment: Segment) {
        for (listener in trainingSessionListeners) {
            listener.onTrainingSegmentChanged(segment)
        }
    }

    private fun playNextSegmentIntroduction(segment: Segment?, startCallback: ((Long) -> Unit)? = null) {
        // With a null segment nothing plays and startCallback never runs.
        if (segment == null) return
        // The exact-zone wording is used only for the heartbeat instruction type when the user has
        // set a heart rate. Walking and jogging map the same way in both branches.
        val event = if (PreferencesHelper.getTrainingInstructionsType() == "typeHeartBeat" && HeartZonesUtil.hasUserSetHeartRate()) {
            when (segment.intensityLevel) {
                IntensityLevel.WALKING -> SpeechEvent.SECTION_WALK
                IntensityLevel.JOGGING -> SpeechEvent.SECTION_RUN
                IntensityLevel.RECOVERY -> SpeechEvent.SECTION_ZONE1_EXACT
                IntensityLevel.ENDURANCE -> SpeechEvent.SECTION_ZONE2_EXACT
                IntensityLevel.INTENSIVE -> SpeechEvent.SECTION_ZONE3_EXACT
                IntensityLevel.INTERVAL -> SpeechEvent.SECTION_ZONE4_EXACT
                IntensityLevel.RESISTANCE -> SpeechEvent.SECTION_ZONE5_EXACT
            }
        } else {
            when (segment.intensityLevel) {
                IntensityLevel.WALKING -> SpeechEvent.SECTION_WALK
                IntensityLevel.JOGGING -> SpeechEvent.SECTION_RUN
                IntensityLevel.RECOVERY -> SpeechEvent.SECTION_ZONE1
                IntensityLevel.ENDURANCE -> SpeechEvent.SECTION_ZONE2
                IntensityLevel.INTENSIVE -> SpeechEvent.SECTION_ZONE3
                IntensityLevel.INTERVAL -> SpeechEvent.SECTION_ZONE4
                IntensityLevel.RESISTANCE -> SpeechEvent.SECTION_ZONE5
            }
        }

        instructionPlayerService.playInstruction(event, startCallback)
    }

    private fun updateSecondsBeforeNextEncouragement() {
        // A free training keeps the 300 s starting value, but its timer check never plays
        // encouragements.
        if (!trainingSession.isFreeTraining) {
            // Half of the seconds left after the 300-second minimum; it is the modulus for the
            // random offset below.
            val randomOffsetRange = ((trainingSession.training?.segmentLimitValueTotal ?: 0)
                    - Math.max(0, trainingSession.calculateEffectiveTime())
                    - MINIMUM_SECONDS_TIP_OR_RANDOM_ENCOURAGEMENT) / 2

            val randomOffsetRangeNotZero = Math.max(1, randomOffsetRange)

            // Random().nextInt() can be negative, and Kotlin's % keeps the sign of the dividend,
            // so the offset ranges from -(randomOffsetRangeNotZero - 1) to +(randomOffsetRangeNotZero
            // - 1). For example, with segmentLimitValueTotal 1800 and no effective time,
            // randomOffsetRange is (1800 - 0 - 300) / 2 = 750, so this gives anything from -449 to
            // 1049 seconds. A value at or below zero fires on the first tick once effective time
            // passes 300 seconds.
            secondsBeforeNextEncouragement = MINIMUM_SECONDS_TIP_OR_RANDOM_ENCOURAGEMENT + Random().nextInt() % randomOffsetRangeNotZero

            // A chosen time that falls just before a segment announcement is pushed 21 s later.
            // The new time is not checked again.
            if (randomTipMayInfluenceNextSegmentSpeech(secondsBeforeNextEncouragement)) {
                secondsBeforeNextEncouragement += TIME_BEFORE_ANNOUNCING_NEXT_SEGMENT * 2 + 1
            }

            log("secondsBeforeNextEncouragement $secondsBeforeNextEncouragement")
        }
    }

    private fun updateSecondsBeforeNextTip() {
        // The same formula as for encouragements, but drawn independently, so tips and
        // encouragements rarely coincide.
        if (!trainingSession.isFreeTraining) {
            val randomOffsetRange = ((trainingSession.training?.segmentLimitValueTotal ?: 0)
                    - Math.max(0, trainingSession.calculateEffectiveTime())
                    - MINIMUM_SECONDS_TIP_OR_RANDOM_ENCOURAGEMENT) / 2

            val randomOffsetRangeNotZero = Math.max(1, randomOffsetRange)

            secondsBeforeNextTip = MINIMUM_SECONDS_TIP_OR_RANDOM_ENCOURAGEMENT + Random().nextInt() % randomOffsetRangeNotZero

            if (randomTipMayInfluenceNextSegmentSpeech(secondsBeforeNextTip)) {
                secondsBeforeNextTip += TIME_BEFORE_ANNOUNCING_NEXT_SEGMENT * 2 + 1
            }

            log("secondsBeforeNextTip $secondsBeforeNextTip")
        }
    }

    private fun randomTipMayInfluenceNextSegmentSpeech(secondsBeforeNextItem: Int): Boolean {
        // Adds up only the TIME-limited segments, so distance segments do not count toward the
        // boundaries. For segments of 120 and 180, the second boundary is 300: endTime is 290, and
        // times 271 to 289 return true.
        var duration = 0
        val effectiveTrainingSessionTime = trainingSession.calculateEffectiveTime() + secondsBeforeNextItem

        val segments = trainingSession.training?.segments ?: return false

        for (segment in segments.filter { it.limitType == LimitType.TIME }) {
            duration += segment.limit
            val endTime = duration - TIME_BEFORE_ANNOUNCING_NEXT_SEGMENT

            if (effectiveTrainingSessionTime > endTime - TIME_BEFORE_ANNOUNCING_NEXT_SEGMENT * 2
                    && effectiveTrainingSessionTime < endTime) {

                return true
            }
        }

        return false
    }

    private fun stopTrainingTimer() {
        // Clearing rather than disposing lets startTrainingTimer add a new timer later.
        intervalDisposables.clear()
    }

    private fun startTrainingTimer() {
        // Preferences are read on every tick, so changes made during a run take effect at once.
        val intervalDisposable = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The preference is in minutes. For example, 2 gives updates at 120, 240 and
                    // 360 effective seconds.
                    val speechIntervalSeconds = PreferencesHelper.getSpeechInterval() * 60
                    val randomEncouragementsEnabled = PreferencesHelper.getRandomEncouragements()
                    val statusUpdatesEnable = PreferencesHelper.getStatusUpdates()

                    // For example, a 2-minute interval gives status updates at 120, 240, 360
                    // seconds of effective time.
                    if (trainingSession.calculateEffectiveTime() > 0 && (trainingSession.calculateEffectiveTime() % speechIntervalSeconds == 0) && statusUpdatesEnable) {

                        // An indoor session uses its own status event, which has no GPS distance.
                        val statusSpeechEvent = if (trainingSession.trainingType == TrainingSessionType.INDOOR) SpeechEvent.STATUS_UPDATE_INDOOR else SpeechEvent.STATUS_UPDATE

                        instructionPlayerService.playInstruction(statusSpeechEvent)
                    }

                    // During a walking segment the encouragement is skipped, but the next delay is
                    // still drawn, and the play count rises only when speech actually plays.
                    if (!trainingSession.isFreeTraining && randomEncouragementsEnabled && randomEncouragementPlayed < 3 && secondsBeforeNextEncouragement <= 0 && trainingSession.calculateEffectiveTime() > MINIMUM_SECONDS_TIP_OR_RANDOM_ENCOURAGEMENT) {
                        if (trainingSession.activeSegment?.intensityLevel != IntensityLevel.WALKING) {
                            val encouragementSpeechEvent = if (trainingSession.trainingType == TrainingSessionType.INDOOR) SpeechEvent.RANDOM_ENCOURAGEMENT_INDOOR else SpeechEvent.RANDOM_ENCOURAGEMENT

                            instructionPlayerService.playInstruction(encouragementSpeechEvent)

                            randomEncouragementPlayed++
                        }
                        updateSecondsBeforeNextEncouragement()
                    }

                    // Tips are governed by the same random-encouragements preference, with their
                    // own cap of 3.
                    if (!trainingSession.isFreeTraining && randomEncouragementsEnabled && randomTipPlayed < 3 && secondsBeforeNextTip <= 0 && trainingSession.calculateEffectiveTime() > MINIMUM_SECONDS_TIP_OR_RANDOM_ENCOURAGEMENT) {
                        instructionPlayerService.playInstruction(SpeechEvent.TIP)

                        randomTipPlayed++
                        updateSecondsBeforeNextTip()
                    }

                    // Both counters drop on every tick, including while a cap or a preference
                    // blocks playback, so they can go well below zero.
                    secondsBeforeNextEncouragement--
                    secondsBeforeNextTip--

                    updateTrainingSession()

                }
        intervalDisposables.addAll(intervalDisposable)
    }

    private fun startBatteryTimer() {
        // Every minute it refreshes battery_level_end and writes the session. stopTrainingUpdates
        // disposes it.
        batteryDisposable = Observable
                .interval(1, TimeUnit.MINUTES)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val batteryLevel = powerManagerHelper.getBatteryPercentage().toString()

                    trainingSession.meta.put("battery_level_end", batteryLevel)

                    updateRunSession()
                }
    }

    private fun saveRunSession() {
        // The session row is inserted once, from startRunning. onErrorComplete turns failures into
        // silent completion.
        val disposable = DataManager
                .insertRunSessionInCache(trainingSession)
                .onErrorComplete()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        {}
                )
        databaseDisposables.add(disposable)
    }

    private fun updateRunSession() {
        // Writes the whole current session state, and is called after each recalculation, on low
        // memory and on every battery tick.
        val disposable = DataManager
                .updateRunSessionInCache(trainingSession)
                .onErrorComplete()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        {}
                )
        databaseDisposables.add(disposable)
    }

    private fun saveWayPoint(wayPoint: WayPoint) {

        // Keyed by the session startTime, like every child row written below.
        val disposable = DataManager
                .insertRunSessionWayPointInCache(trainingSession.startTime, wayPoint)
                .onErrorComplete()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        {}
                )
        databaseDisposables.add(disposable)
    }

    private fun saveRawWayPoint(rawWayPoint: RawWayPoint) {
        val disposable = DataManager
                .insertRawWayPointInCache(trainingSession.startTime, rawWayPoint)
                .onErrorComplete()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        {}
                )
        databaseDisposables.add(disposable)
    }

    private fun saveActiveTime(startTime: Long, endTime: Long?) {
        // A null end time, meaning the interval is still open, is stored as 0.
        val disposable = DataManager
                .insertRunSessionActiveTime(trainingSession.startTime, startTime, endTime ?: 0L)
                .onErrorComplete()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        {}
                )
        databaseDisposables.add(disposable)
    }

    private fun saveHeartRate(unsavedHeartBeatData: UnsavedHeartBeatData) {
        // Stores the heart rate together with the distance and time that trainingSession returned
        // for it.
        val disposable = DataManager
                .insertRunSessionHeartRate(trainingSession.startTime, unsavedHeartBeatData.heartRate, unsavedHeartBeatData.distance, unsavedHeartBeatData.time)
                .onErrorComplete()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        {}
                )
        databaseDisposables.add(disposable)
    }

    private fun updateRunSessionSegment(runSessionSegment: RunSessionSegment) {
        // Called when updateTrainingSession closes a finished segment.
        val disposable = DataManager
                .updateRunSessionSegmentInCache(trainingSession.startTime, runSessionSegment)
                .onErrorComplete()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        {}
                )
        databaseDisposables.add(disposable)
    }
}
