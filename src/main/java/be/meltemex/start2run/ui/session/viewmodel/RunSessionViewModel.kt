/*
 * Shows one run on screen and passes the user's controls to the session service. Construction
 * fills the initial display, reconnects the last heart rate monitor when none is active, and
 * starts either a free run or a training loaded by id. startTraining registers a ready listener,
 * and that listener subscribes to the service's session, segment, state, connection and
 * treadmill-failure streams. Each stream updates the LiveData on the main thread and caches
 * training, trainingState, trainingSession and activeSegment, which the click handlers read to
 * decide what to do. After STOPPED the run is saved, deleted or left in the cache, and onCleared
 * unbinds the service.
 */
package be.meltemex.start2run.ui.session.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.R
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.extensions.formatKilometerPerHour
import be.meltemex.start2run.extensions.formatOneDecimal
import be.meltemex.start2run.model.AwardWrapper
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.LimitType
import be.meltemex.start2run.model.RunSession
import be.meltemex.start2run.model.Segment
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.model.TrainingSession
import be.meltemex.start2run.model.TrainingSessionConnectionState
import be.meltemex.start2run.model.TrainingSessionType
import be.meltemex.start2run.model.TrainingState
import be.meltemex.start2run.model.UnsavedRunSession
import be.meltemex.start2run.service.model.gps.GPSStatus
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.ui.home.model.HeartRateMonitorConnectData
import be.meltemex.start2run.ui.session.model.HeartRateStatus
import be.meltemex.start2run.ui.session.model.RunSessionDoneData
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.BLEConnectionHelper
import be.meltemex.start2run.utils.BluetoothDeviceHelper
import be.meltemex.start2run.utils.DateTimeUtil
import be.meltemex.start2run.utils.HeartZonesUtil
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.ResourceProvider
import be.meltemex.start2run.utils.SingleLiveEvent
import be.meltemex.start2run.utils.TrainingSessionHelper
import be.meltemex.start2run.utils.location.LatLng

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Runs one session through the background service: the coach panel, the stats, the controls, the
 * distance input for indoor runs, and saving the result.
 */
class RunSessionViewModel(
    private val trainingSessionHelper: TrainingSessionHelper,
    private val existingTrainingId: Int,
    private val trainingSessionType: TrainingSessionType,
    private val preselectedHeartRateMonitorAddress: String?,
    private val bleConnectionHelper: BLEConnectionHelper
) : BaseViewModel(), BLEConnectionHelper.ConnectionListener {

    /**
     * FEEDBACK is set only after a successful save, and onCoachClicked opens the chat only in that
     * state.
     */
    enum class CoachState { INTRO, SEARCHING_LOCATION, COUNTDOWN, RUNNING, FEEDBACK }

    enum class Error { SAVE }

    /**
     * progress runs from 0 to 1. With 3 seconds, the first tick gives (2, 0.33) and the last gives
     * (0, 1.0).
     */
    data class Countdown(val secondsLeft: Int, val progress: Float)
    /**
     * isFreeRun is true only when there is no training, and intensityLevel is then null.
     */
    data class SegmentType(val isFreeRun: Boolean, val intensityLevel: IntensityLevel?)
    data class SegmentProgress(val timePassed: String, val progress: Float)
    /**
     * Icon and name can be null: the indoor state has no icon, and a good GPS fix has no name.
     */
    data class GpsStatus(val iconRes: Int?, val iconColorRes: Int?, val textColorRes: Int, val nameRes: Int?)
    /**
     * canCancel is true only when the user asked for the prompt through ready or stop.
     */
    data class DistanceInputState(val title: String?, val message: String?, val defaultInput: String?, val canCancel: Boolean)

    sealed class Navigation {
        object HeartRateMonitorSettings : Navigation()
        class Share(val runSession: RunSession, val wayPoints: List<LatLng>) : Navigation()
    }

    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    val closeScreenLiveData: LiveData<Unit> get() = closeScreenMutableLiveData
    private val coachStateMutableLiveData = MutableLiveData<CoachState>()
    val coachStateLiveData: LiveData<CoachState> get() = coachStateMutableLiveData
    private val countDownMutableLiveData = MutableLiveData<Countdown>()
    val countDownLiveData: LiveData<Countdown> get() = countDownMutableLiveData
    /**
     * Cancel is enabled in init. This flag and the eight below it are then rewritten together by
     * setActions.
     */
    private val canCancelMutableLiveData = MutableLiveData(false)
    val canCancelLiveData: LiveData<Boolean> get() = canCancelMutableLiveData
    private val canPauseMutableLiveData = MutableLiveData(false)
    val canPauseLiveData: LiveData<Boolean> get() = canPauseMutableLiveData
    private val canResumeMutableLiveData = MutableLiveData(false)
    val canResumeLiveData: LiveData<Boolean> get() = canResumeMutableLiveData
    private val canStopMutableLiveData = MutableLiveData(false)
    val canStopLiveData: LiveData<Boolean> get() = canStopMutableLiveData
    private val canMarkAsReadyMutableLiveData = MutableLiveData(false)
    val canMarkAsReadyLiveData: LiveData<Boolean> get() = canMarkAsReadyMutableLiveData
    private val canSaveMutableLiveData = MutableLiveData(false)
    val canSaveLiveData: LiveData<Boolean> get() = canSaveMutableLiveData
    private val canDeleteMutableLiveData = MutableLiveData(false)
    val canDeleteLiveData: LiveData<Boolean> get() = canDeleteMutableLiveData
    private val canShareMutableLiveData = MutableLiveData(false)
    val canShareLiveData: LiveData<Boolean> get() = canShareMutableLiveData
    private val canCloseMutableLiveData = MutableLiveData(false)
    val canCloseLiveData: LiveData<Boolean> get() = canCloseMutableLiveData
    private val pausedMutableLiveData = MutableLiveData(false)
    val pausedLiveData: LiveData<Boolean> get() = pausedMutableLiveData
    private val segmentTypeMutableLiveData = MutableLiveData<SegmentType>()
    val segmentTypeLiveData: LiveData<SegmentType> get() = segmentTypeMutableLiveData
    private val segmentWeightsMutableLiveData = MutableLiveData<List<Float>>()
    val segmentWeightsLiveData: LiveData<List<Float>> get() = segmentWeightsMutableLiveData
    private val activeSegmentIndexMutableLiveData = MutableLiveData<Int>()
    val activeSegmentIndexLiveData: LiveData<Int> get() = activeSegmentIndexMutableLiveData
    private val segmentProgressMutableLiveData = MutableLiveData<SegmentProgress>()
    val segmentProgressLiveData: LiveData<SegmentProgress> get() = segmentProgressMutableLiveData
    private val speedMutableLiveData = MutableLiveData<String?>()
    val speedLiveData: LiveData<String?> get() = speedMutableLiveData
    private val timeMutableLiveData = MutableLiveData<String>()
    val timeLiveData: LiveData<String> get() = timeMutableLiveData
    private val distanceMutableLiveData = MutableLiveData<String?>()
    val distanceLiveData: LiveData<String?> get() = distanceMutableLiveData
    /**
     * Switched to done only by STOPPED, which also adds the session's heart rate figures.
     */
    private val doneMutableLiveData = MutableLiveData(RunSessionDoneData(false, null, null))
    val doneLiveData: LiveData<RunSessionDoneData> get() = doneMutableLiveData
    private val showStopConfirmationMutableLiveData = SingleLiveEvent<Unit>()
    val showStopConfirmationLiveData: LiveData<Unit> get() = showStopConfirmationMutableLiveData
    private val showDeleteConfirmationMutableLiveData = SingleLiveEvent<Unit>()
    val showDeleteConfirmationLiveData: LiveData<Unit> get() = showDeleteConfirmationMutableLiveData
    private val showCloseConfirmationMutableLiveData = SingleLiveEvent<Unit>()
    val showCloseConfirmationLiveData: LiveData<Unit> get() = showCloseConfirmationMutableLiveData
    private val saveLoadingMutableLiveData = MutableLiveData(false)
    val saveLoadingLiveData: LiveData<Boolean> get() = saveLoadingMutableLiveData
    private val errorMutableLiveData = SingleLiveEvent<Error>()
    val errorLiveData: LiveData<Error> get() = errorMutableLiveData
    /**
     * Set after a save with an earned award, and cleared again by onCloseAwardClicked.
     */
    private val awardMutableLiveData = MutableLiveData<AwardWrapper?>()
    val awardLiveData: LiveData<AwardWrapper?> get() = awardMutableLiveData
    private val mutedMutableLiveData = MutableLiveData<Boolean>()
    val mutedLiveData: LiveData<Boolean> get() = mutedMutableLiveData
    private val showPlaylistMutableLiveData = SingleLiveEvent<Unit>()
    val showPlaylistLiveData: LiveData<Unit> get() = showPlaylistMutableLiveData
    private val chatMessageMutableLiveData = MutableLiveData<String>()
    val chatMessageLiveData: LiveData<String> get() = chatMessageMutableLiveData
    private val showChatMutableLiveData = SingleLiveEvent<Unit>()
    val showChatLiveData: LiveData<Unit> get() = showChatMutableLiveData
    private val gpsStatusMutableLiveData = MutableLiveData<GpsStatus>()
    val gpsStatusLiveData: LiveData<GpsStatus> get() = gpsStatusMutableLiveData
    private val showDistanceInputMutableLiveData = SingleLiveEvent<DistanceInputState>()
    val showDistanceInputLiveData: LiveData<DistanceInputState> get() = showDistanceInputMutableLiveData
    private val distanceInputSpeedMutableLiveData = MutableLiveData<String?>()
    val distanceInputSpeedLiveData: LiveData<String?> get() = distanceInputSpeedMutableLiveData
    private val coachAvatarMutableLiveData = MutableLiveData<String?>()
    val coachAvatarLiveData: LiveData<String?> get() = coachAvatarMutableLiveData
    private val coachNameMutableLiveData = MutableLiveData<String?>()
    val coachNameLiveData: LiveData<String?> get() = coachNameMutableLiveData
    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    val navigationLiveData: LiveData<Navigation> get() = navigationMutableLiveData
    private val heartRateMonitorConnectionStateMutableLiveData = MutableLiveData<HeartRateMonitorConnectData>()
    val heartRateMonitorConnectionStateLiveData: LiveData<HeartRateMonitorConnectData> get() = heartRateMonitorConnectionStateMutableLiveData
    private val heartRateMutableLiveData = MutableLiveData<Int>()
    val heartRateLiveData: LiveData<Int> get() = heartRateMutableLiveData
    private val heartRateStatusMutableLiveData = MutableLiveData(HeartRateStatus.NORMAL)
    val heartRateStatusLiveData: LiveData<HeartRateStatus> get() = heartRateStatusMutableLiveData

    /**
     * Shared by the treadmill-failure stream and by every treadmill connection state other than
     * connected or connecting.
     */
    private val treadmillLost = GpsStatus(R.drawable.ic_connection, R.color.text_red, R.color.text_red, R.string.runSession_connection_treadmillLost)
    /**
     * Null means a free run. It decides the countdown length, the segment index and whether the
     * heart rate zone is checked.
     */
    private var training: Training? = null
    /**
     * The last state the service reported. It guards pause and resume and picks the back action,
     * and it is null until the first report.
     */
    private var trainingState: TrainingState? = null
    /**
     * The latest snapshot from the service, used for the done data, the distance title and speed,
     * saving, sharing and the cache key on delete.
     */
    private var trainingSession: TrainingSession? = null
    private var activeSegment: Segment? = null
    private var savedRunSession: RunSession? = null
    /**
     * True from a ready or indoor stop until the distance is entered or the prompt is canceled. A
     * prompt opened while it is false came from the service.
     */
    private var distanceInputRequested = false
    /**
     * The raw text of the distance field, cleared each time the prompt opens.
     */
    private var distanceInput: String? = null
    /**
     * Kept apart from the base disposables so it can be replaced on each countdown, and it is
     * disposed in onCleared.
     */
    private var countDownDisposable: Disposable? = null

    init {
        coachAvatarMutableLiveData.value = PreferencesHelper.getCoachAssetAvatar()
        coachNameMutableLiveData.value = PreferencesHelper.getCoachName()
        mutedMutableLiveData.value = !PreferencesHelper.getTrainingInstructionsEnabled()
        coachStateMutableLiveData.value = CoachState.INTRO
        canCancelMutableLiveData.value = true
        timeMutableLiveData.value = DateTimeUtil.formatElapsedTime(0, true)
        // An outdoor run shows "no signal" until the service reports its first connection state.
        gpsStatusMutableLiveData.value = if (trainingSessionType == TrainingSessionType.OUTDOOR) getGpsStatus(GPSStatus.NO_SIGNAL)
            else GpsStatus(null, null, R.color.text_gray, R.string.runSession_connection_indoor)

        // Listens before reconnecting so the state changes of the reconnect are not missed.
        bleConnectionHelper.addConnectionListener(this)
        // Reconnects only when the helper is neither connected nor connecting, so an active link
        // is left alone.
        if (!bleConnectionHelper.isConnected && !bleConnectionHelper.isConnecting) {
            PreferencesHelper.getLastConnectedHeartRateMonitor()?.let { bleConnectionHelper.connectToBLEDevice(it.address, false) }
        }
        // Publishes the current state now, because no listener event may come if nothing changes.
        updateHeartRateConnectionState()

        // An id of 0 means a free run without a training.
        if (existingTrainingId == 0) {
            startTraining(null)
        } else {
            // The cache is tried first, and the training is fetched only when the cache emits
            // nothing.
            addDisposable(DataManager.getCachedTraining(existingTrainingId)
                .switchIfEmpty(DataManager.getTraining(existingTrainingId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ startTraining(it) }, {
                    // A training that cannot be loaded closes the screen, so no session is
                    // started.
                    checkError(it)
                    closeScreenMutableLiveData.call()
                }))
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The countdown timer is not among the base disposables, so it is ended here.
        countDownDisposable?.dispose()
        // Unbinding ends the background service, and with it the session.
        trainingSessionHelper.stopConnection()
        bleConnectionHelper.removeConnectionListener(this)
    }

    private fun startTraining(training: Training?) {
        this.training = training
        // Each segment's intensity weight sizes its bar. A free run gets a single weight of 1f,
        // which gives one bar.
        segmentWeightsMutableLiveData.value = training?.segments?.map { it.intensityWeight } ?: listOf(1f)
        if (training == null) {
            segmentTypeMutableLiveData.value = SegmentType(true, null)
        } else {
            // Shows the first segment before the service reports. A training with no segments
            // leaves the segment type unset.
            training.segments.firstOrNull()?.let { onSegmentChanged(it) }
        }
        // The listener must be in place before the service is started and bound.
        trainingSessionHelper.setTrainingServiceReadyListener { state, segment, session, connection, treadmillFailure ->
            subscribe(session) { onTrainingSessionChanged(it) }
            subscribe(segment) { onSegmentChanged(it) }
            subscribe(state) { onTrainingStateChanged(it) }
            subscribe(connection) { onConnectionStateChanged(it) }
            // A treadmill failure replaces whatever the connection stream last showed, until that
            // stream emits again.
            subscribe(treadmillFailure) { gpsStatusMutableLiveData.value = treadmillLost }
        }
        trainingSessionHelper.startTraining(training, trainingSessionType, preselectedHeartRateMonitorAddress)
    }

    private fun <T> subscribe(flowable: Flowable<T>, onNext: (T) -> Unit) {
        // Each subscription goes into the base disposables and is delivered on the main thread,
        // where LiveData values must be set.
        addDisposable(flowable.observeOn(AndroidSchedulers.mainThread()).subscribe({ onNext(it) }, {}))
    }

    private fun onTrainingStateChanged(state: TrainingState) {
        trainingState = state
        // Any state other than COUNTDOWN, such as a stop during the countdown, ends the local
        // timer.
        if (state != TrainingState.COUNTDOWN) countDownDisposable?.dispose()
        when (state) {
            TrainingState.STARTING, TrainingState.PREPARE -> coachStateMutableLiveData.value = CoachState.INTRO
            TrainingState.NO_GPS -> coachStateMutableLiveData.value = CoachState.SEARCHING_LOCATION
            TrainingState.COUNTDOWN -> startCountDown()
            TrainingState.READY -> Unit
            TrainingState.STARTED, TrainingState.PAUSED -> {
                val paused = state == TrainingState.PAUSED
                coachStateMutableLiveData.value = CoachState.RUNNING
                pausedMutableLiveData.value = paused
                // Every other action becomes false, so cancel disappears once the run starts.
                // Ready shows only for an indoor run that is not paused.
                setActions(pause = !paused, resume = paused, stop = true,
                    ready = !paused && trainingSessionType == TrainingSessionType.INDOOR)
            }
            // Both distance states open the same prompt. Its title and cancel option depend on who
            // asked for it.
            TrainingState.UPDATING_DISTANCE, TrainingState.UPDATING_DISTANCE_WHILE_PAUSED -> showDistanceInput()
            TrainingState.STOPPED -> {
                coachStateMutableLiveData.value = CoachState.RUNNING
                val session = trainingSession
                // If no session update has arrived yet, the heart rate figures are null.
                doneMutableLiveData.value = RunSessionDoneData(true, session?.maxHeartBeat, session?.averageHeartBeat)
                setActions(save = true, delete = true)
            }
        }
    }

    /**
     * Every flag not passed becomes false, so each call sets the whole button set at once.
     */
    private fun setActions(cancel: Boolean = false, pause: Boolean = false, resume: Boolean = false, stop: Boolean = false,
                           ready: Boolean = false, save: Boolean = false, delete: Boolean = false, share: Boolean = false,
                           close: Boolean = false) {
        canCancelMutableLiveData.value = cancel
        canPauseMutableLiveData.value = pause
        canResumeMutableLiveData.value = resume
        canStopMutableLiveData.value = stop
        canMarkAsReadyMutableLiveData.value = ready
        canSaveMutableLiveData.value = save
        canDeleteMutableLiveData.value = delete
        canShareMutableLiveData.value = share
        canCloseMutableLiveData.value = close
    }

    /**
     * The service only tells that the countdown started: 3 seconds, or 5 for a free run.
     */
    private fun startCountDown() {
        coachStateMutableLiveData.value = CoachState.COUNTDOWN
        val seconds = if (training == null) 5 else 3
        countDownMutableLiveData.value = Countdown(seconds, 0f)
        // Ends a previous timer so a repeated COUNTDOWN state does not run two timers.
        countDownDisposable?.dispose()
        countDownDisposable = Observable.interval(1, TimeUnit.SECONDS)
            .take(seconds.toLong())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // interval emits 0, 1, 2… and take stops after the set number of ticks. With 3
                // seconds the ticks give passed 1, 2, 3, which shows 2, 1, 0 left at 0.33, 0.67
                // and 1.0.
                val passed = it.toInt() + 1
                countDownMutableLiveData.value = Countdown(seconds - passed, passed.toFloat() / seconds)
            }, {})
    }

    private fun onSegmentChanged(segment: Segment) {
        activeSegment = segment
        segmentTypeMutableLiveData.value = SegmentType(false, segment.intensityLevel)
        // Found by equality in the training's list. A free run always shows index 0.
        activeSegmentIndexMutableLiveData.value = training?.segments?.indexOf(segment) ?: 0
    }

    private fun onTrainingSessionChanged(session: TrainingSession) {
        trainingSession = session
        timeMutableLiveData.value = DateTimeUtil.formatElapsedTime(session.calculateEffectiveTime().toLong(), true)
        // A distance of 0 is hidden. Otherwise 2350 m is passed on as 2.35 km.
        distanceMutableLiveData.value = if (session.distance > 0) formatKilometers(session.distance) else null
        val speed = session.currentSpeed
        // Only a positive, finite speed is shown, so NaN or infinity leaves the field empty.
        speedMutableLiveData.value = if (speed > 0 && speed.isFinite()) speed.formatKilometerPerHour() else null
        session.activeSegment?.let {
            // Only time-limited segments show the elapsed time. Progress is the actual value over
            // the limit, so 90 of 180 gives 0.5.
            val timePassed = if (it.limitType == LimitType.TIME) DateTimeUtil.formatElapsedTime(session.activeSegmentActualValue.toLong(), false) else ""
            segmentProgressMutableLiveData.value = SegmentProgress(timePassed, session.activeSegmentActualValue.toFloat() / it.limit)
        }
    }

    private fun onConnectionStateChanged(state: TrainingSessionConnectionState) {
        // GPS states go through getGpsStatus, indoor shows gray text with no icon, and a treadmill
        // is shown as good, weak or lost.
        gpsStatusMutableLiveData.value = when (state) {
            is TrainingSessionConnectionState.Gps -> getGpsStatus(state.gpsStatus)
            is TrainingSessionConnectionState.Indoor -> GpsStatus(null, null, R.color.text_gray, R.string.runSession_connection_indoor)
            is TrainingSessionConnectionState.Treadmill -> when (state.connectionState) {
                BluetoothDeviceHelper.ConnectionState.CONNECTED -> GpsStatus(R.drawable.ic_connection, R.color.connection_good, R.color.text_gray, R.string.runSession_connection_treadmill)
                BluetoothDeviceHelper.ConnectionState.CONNECTING -> GpsStatus(R.drawable.ic_connection, R.color.connection_weak, R.color.text_gray, R.string.runSession_connection_treadmillConnecting)
                else -> treadmillLost
            }
        }
    }

    /**
     * No signal is red, a first fix or low quality is weak, and any other status is good and has
     * no label.
     */
    private fun getGpsStatus(gpsStatus: GPSStatus): GpsStatus = when (gpsStatus) {
        GPSStatus.NO_SIGNAL -> GpsStatus(R.drawable.ic_connection, R.color.text_red, R.color.text_red, R.string.runSession_connection_gpsNone)
        GPSStatus.FIRST_FIX, GPSStatus.LOW_QUALITY -> GpsStatus(R.drawable.ic_connection, R.color.connection_weak, R.color.text_gray, R.string.runSession_connection_gpsWeak)
        else -> GpsStatus(R.drawable.ic_connection, R.color.connection_good, R.color.text_gray, null)
    }

    /**
     * Converts meters to kilometers, shows one decimal, and fills the kilometers template.
     */
    private fun formatKilometers(meters: Double): String =
        ResourceProvider.getKilometersString().format((meters / 1000).toFloat().formatOneDecimal())

    private fun showDistanceInput() {
        val session = trainingSession
        // A prompt the user did not ask for comes from the service at the end of the training.
        val title = when {
            // A service prompt or a completed session gets the "completed" title. Otherwise a
            // distance training or an unknown training (null != false) gets "might be completed",
            // and any other training gets "not completed".
            !distanceInputRequested || session?.isCompleted == true -> ResourceProvider.getRunSessionDistanceTitleCompleted()
            training?.isDistanceTraining != false -> ResourceProvider.getRunSessionDistanceTitleMightBeCompleted()
            else -> ResourceProvider.getRunSessionDistanceTitleNotCompleted()
        }
        // The prompt opens empty (defaultInput is null), so the previous text and speed preview
        // are dropped.
        distanceInput = null
        distanceInputSpeedMutableLiveData.value = null
        // Only a prompt the user asked for can be canceled.
        showDistanceInputMutableLiveData.value = DistanceInputState(title, ResourceProvider.getRunSessionDistanceMessage(), null, distanceInputRequested)
    }

    /**
     * The distance is typed in km, with a comma or a dot; null when it is no number.
     */
    private fun getDistanceInputMeters(): Int? =
        distanceInput?.replace(',', '.')?.toFloatOrNull()?.takeIf { it >= 0 }?.let { (it * 1000).toInt() }

    fun onDistanceInputChanged(input: String) {
        distanceInput = input
        val seconds = trainingSession?.calculateEffectiveTime() ?: 0
        // The preview is meters over effective time. For example, "5" gives 5000 m, and over 1800
        // s that is 2.78 before formatting. It stays hidden when there is no time or no valid
        // number.
        distanceInputSpeedMutableLiveData.value = getDistanceInputMeters()?.takeIf { seconds > 0 }?.let { (it.toFloat() / seconds).formatKilometerPerHour() }
    }

    fun onDistanceEntered() {
        val meters = getDistanceInputMeters()
        // Input that is not a number reopens the prompt, and the run keeps going.
        if (meters == null) {
            showDistanceInput()
            return
        }
        // The distance is sent before the stop, so the stopped session carries it.
        distanceInputRequested = false
        trainingSessionHelper.updateTrainingDistance(meters)
        trainingSessionHelper.stopTraining()
    }

    fun onDistanceInputCanceled() {
        // The helper takes the service out of the distance state. The run then goes on as it was.
        distanceInputRequested = false
        trainingSessionHelper.cancelUpdateDistanceState()
    }

    fun onCancelClicked() {
        AnalyticsHelper.onCancelSession()
        // Ends the run without saving and closes at once.
        trainingSessionHelper.cancelTraining()
        closeScreenMutableLiveData.call()
    }

    fun onPauseClicked() {
        // Acts only in the matching state, so a tap during the countdown or after the stop does
        // nothing.
        if (trainingState == TrainingState.STARTED) trainingSessionHelper.pauseTraining()
    }

    fun onResumeClicked() {
        if (trainingState == TrainingState.PAUSED) trainingSessionHelper.resumeTraining()
    }

    fun onStopClicked() {
        AnalyticsHelper.onSessionFinishTapped()
        showStopConfirmationMutableLiveData.call()
    }

    fun onConfirmStopClicked() {
        // An indoor stop goes through the distance prompt first. onDistanceEntered then stops the
        // run.
        if (trainingSessionType == TrainingSessionType.INDOOR) onReadyClicked() else trainingSessionHelper.stopTraining()
    }

    /**
     * Indoor runs have no measured distance, so it is asked before the run stops.
     */
    fun onReadyClicked() {
        distanceInputRequested = true
        trainingSessionHelper.startUpdateDistanceState()
    }

    fun onSaveClicked() {
        AnalyticsHelper.onSessionCompleteSave()
        // Nothing is saved before the first session update. The analytics event is still sent.
        val session = trainingSession ?: return
        saveLoadingMutableLiveData.value = true
        // After the save, the cached copy is removed. Any error from that removal is ignored, so a
        // successful save always reaches the success branch with the saved run.
        addDisposable(DataManager.saveRunSession(UnsavedRunSession(session), requestChatMessage = true)
            .flatMap { runSession -> DataManager.deleteRunSessionFromCache(session.startTime).onErrorComplete().toSingleDefault(runSession) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ runSession ->
                saveLoadingMutableLiveData.value = false
                savedRunSession = runSession
                // Only the first earned award is shown, and only if its award is present.
                awardMutableLiveData.value = runSession.earnedAwards.firstOrNull()?.let { earned -> earned.award?.let { AwardWrapper(earned, it, runSession) } }
                coachStateMutableLiveData.value = CoachState.FEEDBACK
                setActions(share = true, close = true)
                // The coach's reply is fetched after the save, and an error there leaves the chat
                // message unchanged.
                addDisposable(DataManager.getLatestChatMessage()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ chatMessageMutableLiveData.value = it.message }, {}))
            }, {
                // The buttons stay as they were, so save, retry and delete remain available.
                saveLoadingMutableLiveData.value = false
                errorMutableLiveData.value = Error.SAVE
            }))
    }

    fun onRetrySaveClicked() {
        onSaveClicked()
    }

    /**
     * The run stays in the cache, and SyncService sends it later.
     */
    fun onSaveLaterClicked() {
        closeScreenMutableLiveData.call()
    }

    fun onDeleteClicked() {
        AnalyticsHelper.onSessionDeleteTapped()
        showDeleteConfirmationMutableLiveData.call()
    }

    fun onConfirmDeletionClicked() {
        AnalyticsHelper.onSessionRemove()
        deleteAndClose()
    }

    fun onConfirmCloseClicked() {
        deleteAndClose()
    }

    private fun deleteAndClose() {
        // The session's start time is the cache key, and 0 is used when there is no session.
        val startTime = trainingSession?.startTime ?: 0L
        // Removal errors are ignored, so the screen closes either way.
        addDisposable(DataManager.deleteRunSessionFromCache(startTime)
            .onErrorComplete()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { closeScreenMutableLiveData.call() })
    }

    fun onShareClicked() {
        AnalyticsHelper.onSessionShareTapped()
        val runSession = savedRunSession ?: return
        // Empty when there is no session. Each waypoint's coordinates are copied into a LatLng.
        val wayPoints = trainingSession?.getWayPoints().orEmpty().map { LatLng(it.latitude, it.longitude) }
        navigationMutableLiveData.value = Navigation.Share(runSession, wayPoints)
    }

    fun onCloseClicked() {
        AnalyticsHelper.onSessionCompleteClose()
        closeScreenMutableLiveData.call()
    }

    fun onBackClicked() {
        // Checked in this order. A saved run closes, a stopped unsaved run asks first, a running
        // or paused run asks to stop, and the distance prompt ignores back. Any earlier state, or
        // none, cancels the run.
        when {
            savedRunSession != null -> onCloseClicked()
            trainingState == TrainingState.STOPPED -> showCloseConfirmationMutableLiveData.call()
            trainingState == TrainingState.STARTED || trainingState == TrainingState.PAUSED -> onStopClicked()
            trainingState == TrainingState.UPDATING_DISTANCE || trainingState == TrainingState.UPDATING_DISTANCE_WHILE_PAUSED -> Unit
            else -> onCancelClicked()
        }
    }

    /**
     * Saves the legacy setting that the session service and the speech player watch.
     */
    fun onAudioClicked() {
        // Reads the stored setting on each tap, so the toggle follows changes made elsewhere.
        val enabled = !PreferencesHelper.getTrainingInstructionsEnabled()
        PreferencesHelper.saveTrainingInstructionsEnabled(enabled)
        mutedMutableLiveData.value = !enabled
    }

    fun onMusicClicked() {
        AnalyticsHelper.onMusicTapped()
        showPlaylistMutableLiveData.call()
    }

    fun onCoachClicked() {
        // The chat opens only after a save, once the coach shows feedback.
        if (coachStateMutableLiveData.value == CoachState.FEEDBACK) {
            AnalyticsHelper.onCoachChatTapped()
            showChatMutableLiveData.call()
        }
    }

    fun onCloseAwardClicked() {
        AnalyticsHelper.onMedalClose()
        awardMutableLiveData.value = null
    }

    fun onHeartRateClicked() {
        navigationMutableLiveData.value = Navigation.HeartRateMonitorSettings
    }

    //region BLEConnectionHelper.ConnectionListener

    override fun onConnectionStateChanged(connectionState: BLEConnectionHelper.BLEConnectionState) {
        // Any state change re-reads both flags from the helper.
        updateHeartRateConnectionState()
    }

    override fun onUnableToConnect() {}

    /**
     * The status is NORMAL for a free run, a segment without a supported intensity, or a user with
     * no heart rate set. Otherwise, with a zone of 140–155, 160 is too high and 130 is too low.
     */
    override fun onHeartRateReceived(averageHeartRate: Int) {
        heartRateMutableLiveData.value = averageHeartRate
        val intensityLevel = activeSegment?.intensityLevel
        heartRateStatusMutableLiveData.value = when {
            training == null || intensityLevel == null || !intensityLevel.isHeartRateSupported || !HeartZonesUtil.hasUserSetHeartRate() -> HeartRateStatus.NORMAL
            averageHeartRate > HeartZonesUtil.getMaxHeartRateForUser(intensityLevel) -> HeartRateStatus.TOO_HIGH
            averageHeartRate < HeartZonesUtil.getMinHeartRateForUser(intensityLevel) -> HeartRateStatus.TOO_LOW
            else -> HeartRateStatus.NORMAL
        }
    }

    //endregion

    private fun updateHeartRateConnectionState() {
        heartRateMonitorConnectionStateMutableLiveData.value = HeartRateMonitorConnectData(bleConnectionHelper.isConnecting, bleConnectionHelper.isConnected)
    }

    /**
     * Passes all five arguments through unchanged. The cast holds only when RunSessionViewModel is
     * requested.
     */
    class Factory(
        private val trainingSessionHelper: TrainingSessionHelper,
        private val existingTrainingId: Int,
        private val trainingSessionType: TrainingSessionType,
        private val preselectedHeartRateMonitorAddress: String?,
        private val bleConnectionHelper: BLEConnectionHelper
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return RunSessionViewModel(trainingSessionHelper, existingTrainingId, trainingSessionType,
                preselectedHeartRateMonitorAddress, bleConnectionHelper) as T
        }
    }
}
