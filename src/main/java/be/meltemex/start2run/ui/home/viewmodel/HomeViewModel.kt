/*
 * Runs the home screen: it loads the selected scheme and training from DataManager, turns them
 * into list items and run cards, and exposes them through LiveData together with coach, chat,
 * indoor-toggle and heart rate state. Preference listeners registered in init call getScheme and
 * getTraining again whenever the selection changes, and onCleared removes them. Every start
 * request, whether from a card, the free run button or a dialog callback, goes through
 * attemptToStartTraining. That method checks subscription, coach compatibility, battery
 * optimization, location, audio files and the treadmill disclaimer in that order. It then emits
 * exactly one error, message or navigation, or calls startTraining. trainingToStart keeps the last
 * request so that dialog callbacks can retry it.
 */
package be.meltemex.start2run.ui.home.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.exceptions.NoConnectionException
import be.meltemex.start2run.exceptions.ServerDownException
import be.meltemex.start2run.exceptions.UnknownException
import be.meltemex.start2run.model.SchemeDetail
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.model.TrainingSessionType
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.ui.home.model.HeartRateMonitorConnectData
import be.meltemex.start2run.ui.home.model.RunCard
import be.meltemex.start2run.ui.home.model.TrainingSmallListItem
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.BLEConnectionHelper
import be.meltemex.start2run.utils.CoachAssetsHelper
import be.meltemex.start2run.utils.LocationSettingsHelper
import be.meltemex.start2run.utils.PermissionsHelper
import be.meltemex.start2run.utils.PowerManagerHelper
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.RefreshAudioFilesHelper
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The five helpers come from Factory. The instance registers itself as a BLE connection listener
 * in init and unregisters in onCleared, so heart rate callbacks arrive only while the ViewModel is
 * alive.
 */
class HomeViewModel(
    private val refreshAudioFilesHelper: RefreshAudioFilesHelper,
    private val permissionsHelper: PermissionsHelper,
    private val locationSettingsHelper: LocationSettingsHelper,
    private val powerManagerHelper: PowerManagerHelper,
    private val bleConnectionHelper: BLEConnectionHelper
) : BaseViewModel(), BLEConnectionHelper.ConnectionListener {

    /**
     * Reasons a start request was refused. attemptToStartTraining emits all of them except
     * LOCATION_PERMISSION_DENIED, which only onLocationPermissionUpdated emits when the permission
     * is still missing after the request.
     */
    enum class Error {
        MISSING_AUDIO_FILES,
        LOADING_AUDIO_FILES,
        NO_LOCATION_PERMISSION,
        LOCATION_PERMISSION_DENIED,
        LOCATION_DISABLED,
        INVALID_COACH
    }

    /**
     * Set only by getScheme: EMPTY for a scheme id of zero or below, LOADING before the request,
     * LOADED on each emission, and NO_CONNECTION or ERROR depending on the failure type.
     */
    enum class SchemeState {
        EMPTY,
        LOADING,
        LOADED,
        NO_CONNECTION,
        ERROR
    }

    /**
     * Prompts that need a choice from the user; the onNoSubscriptionForCoach... and
     * onBatterySaving... callbacks below answer them.
     */
    sealed class Message {
        data class NoSubscriptionForCoach(val coachName: String) : Message()
        object BatteryOptimization : Message()
    }

    sealed class Navigation {
        class TrainingDetail(val trainingId: Int, val schemeId: Int) : Navigation()
        class TrainingSettings(val trainingId: Int, val schemeId: Int) : Navigation()
        /**
         * trainingId is 0 for a free run, because startTraining maps a null training to 0.
         */
        class RunSession(val trainingId: Int, val trainingType: TrainingSessionType) : Navigation()
        /**
         * canRunWithoutTreadmill is false only for distance trainings with multiple segments; see
         * startTraining.
         */
        class Treadmills(
            val trainingId: Int,
            val isDistanceTraining: Boolean,
            val canRunWithoutTreadmill: Boolean
        ) : Navigation()

        object Chat : Navigation()
        object Playlist : Navigation()
        object Settings : Navigation()
        object LocationSettings : Navigation()
        object LocationPermissionSettings : Navigation()
        object BatteryOptimizationSettings : Navigation()
        object TreadmillDisclaimer : Navigation()
        object Subscription : Navigation()
        object TestOptions : Navigation()
        object UpdateInStore : Navigation()
        object SelectCoach : Navigation()
        object HeartRateMonitorSettings : Navigation()
    }

    private val schemeStateMutableLiveData = MutableLiveData<SchemeState>()
    val schemeStateLiveData: LiveData<SchemeState>
        get() = schemeStateMutableLiveData

    /**
     * Starts as an empty list, so observers get a list before any scheme has loaded.
     */
    private val trainingsListMutableLiveData = MutableLiveData<List<TrainingSmallListItem>>(listOf())
    val trainingsListLiveData: LiveData<List<TrainingSmallListItem>>
        get() = trainingsListMutableLiveData

    /**
     * Index of the selected training within the scheme's trainings, emitted only when the
     * selection differs from lastCenteredTrainingId.
     */
    private val centerTrainingPositionMutableLiveData = SingleLiveEvent<Int>()
    val centerTrainingPositionLiveData: LiveData<Int>
        get() = centerTrainingPositionMutableLiveData

    /**
     * Holds one or two cards: the free run card is always there, and the training card appears
     * only while trainingWithState is non-null.
     */
    private val trainingMutableLiveData = MutableLiveData<List<RunCard>>()
    val trainingLiveData: LiveData<List<RunCard>>
        get() = trainingMutableLiveData

    private val errorMutableLiveData = SingleLiveEvent<Error>()
    val errorLiveData: LiveData<Error>
        get() = errorMutableLiveData

    private val chatMessageMutableLiveData = MutableLiveData<String>()
    val chatMessageLiveData: LiveData<String>
        get() = chatMessageMutableLiveData

    private val indoorToggleMutableLiveData = MutableLiveData<Boolean>()
    val indoorToggleLiveData: LiveData<Boolean>
        get() = indoorToggleMutableLiveData

    private val coachAvatarMutableLiveData = MutableLiveData<String>()
    val coachAvatarLiveData: LiveData<String>
        get() = coachAvatarMutableLiveData

    private val coachNameMutableLiveData = MutableLiveData<String>()
    val coachNameLiveData: LiveData<String>
        get() = coachNameMutableLiveData

    private val messageMutableLiveData = SingleLiveEvent<Message>()
    val messageLiveData: LiveData<Message>
        get() = messageMutableLiveData

    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    val navigationLiveData: LiveData<Navigation>
        get() = navigationMutableLiveData

    private val heartRateMonitorConnectionStateMutableLiveData = MutableLiveData<HeartRateMonitorConnectData>()
    val heartRateMonitorConnectionStateLiveData: LiveData<HeartRateMonitorConnectData>
        get() = heartRateMonitorConnectionStateMutableLiveData

    private val heartRateMutableLiveData = MutableLiveData<Int>()
    val heartRateLiveData: LiveData<Int>
        get() = heartRateMutableLiveData

    /**
     * Latest scheme received by getScheme. updateTrainingsList reads it for the list, and
     * updateTrainingCards reads it for the scheme name on the card.
     */
    private var schemeDetail: SchemeDetail? = null

    /**
     * Null means no training is selected, so no training card is shown. Otherwise first stays null
     * while the state is LOADING, NO_CONNECTION or ERROR, and holds the training once LOADED.
     */
    private var trainingWithState: Pair<Training?, RunCard.TrainingCard.TrainingState>? = null

    /**
     * Last training passed to attemptToStartTraining, null for a free run. The permission, battery
     * and disclaimer callbacks retry with it.
     */
    private var trainingToStart: Training? = null
    /**
     * Kept only in memory, so it resets with the ViewModel. The lasting opt-out is the preference
     * saved by onBatterySavingUnderstoodDontShowAgain.
     */
    private var batteryOptimizationUnderstood = false
    private var indoor = false
    /**
     * Starts at 0. A selected id of 0 therefore never triggers centering, and any other id
     * triggers it once per change.
     */
    private var lastCenteredTrainingId = 0
    /**
     * Set by startTraining and never cleared here. From then on, every onScreenBecameVisible
     * switches the indoor toggle back to outdoor.
     */
    private var setBackToOutdoor = false

    /**
     * Local copy of the helper's status, compared on each emission so the cards are rebuilt only
     * on a real change. It starts as NOT_PRESENT until the first emission arrives.
     */
    private var audioFilesStatus: RefreshAudioFilesHelper.AudioFilesStatus.Status =
        RefreshAudioFilesHelper.AudioFilesStatus.Status.NOT_PRESENT

    /**
     * Kept so that a new selection can dispose the request still running for the previous one
     * before starting another.
     */
    private var schemeDisposable: Disposable? = null
    private var trainingDisposable: Disposable? = null

    /**
     * Each listener is registered before the current value is read, so the UI gets the stored
     * value at once and later changes after that. A training change also rebuilds the list,
     * because the selected flag and centering depend on the selected training id.
     */
    init {
        PreferencesHelper.startListeningForChangesInScheme(this) {
            getScheme(it)
        }
        getScheme(PreferencesHelper.getSelectedScheme())

        PreferencesHelper.startListeningForChangesInTraining(this) {
            getTraining(it)
            updateTrainingsList()
        }
        getTraining(PreferencesHelper.getSelectedTraining())

        PreferencesHelper.startListeningForChangesInCoachAssetAvatar(this) {
            coachAvatarMutableLiveData.value = it
        }
        coachAvatarMutableLiveData.value = PreferencesHelper.getCoachAssetAvatar()

        PreferencesHelper.startListeningForChangesInCoachName(this) {
            coachNameMutableLiveData.value = it
        }
        coachNameMutableLiveData.value = PreferencesHelper.getCoachName()

        // Both distinctUntilChanged and the field comparison must pass before updateTrainingCards
        // runs. Stream errors are ignored.
        addDisposable(
            RefreshAudioFilesHelper.getAudioFilesStatusObservable()
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ audioFilesStatus ->
                    if (audioFilesStatus.status != this@HomeViewModel.audioFilesStatus) {
                        this@HomeViewModel.audioFilesStatus = audioFilesStatus.status
                        updateTrainingCards()
                    }
                }, {})
        )

        getLatestChatMessage()
        sendHomeChat()

        // Indoor always starts as false, so the toggle shows outdoor on creation.
        indoorToggleMutableLiveData.value = indoor

        // The listener is added before the reconnect, so state changes caused by connecting to the
        // last stored monitor reach onConnectionStateChanged.
        bleConnectionHelper.addConnectionListener(this)
        PreferencesHelper.getLastConnectedHeartRateMonitor()?.let {
            bleConnectionHelper.connectToBLEDevice(it.address, false)
        }

        // Publishes the current BLE flags even when no connection attempt was made.
        updateHeartRateConnectionState()
    }

    override fun onCleared() {
        super.onCleared()
        PreferencesHelper.stopListeningForChangesInScheme(this)
        PreferencesHelper.stopListeningForChangesInTraining(this)
        PreferencesHelper.stopListeningForChangesInCoachAssetAvatar(this)
        PreferencesHelper.stopListeningForChangesInCoachName(this)
        bleConnectionHelper.removeConnectionListener(this)
    }

    /**
     * Only has an effect after a training has been started from this ViewModel.
     */
    fun onScreenBecameVisible() {
        if (setBackToOutdoor) {
            indoor = false
            indoorToggleMutableLiveData.value = indoor
        }
    }

    /**
     * Same path as onStartRunClicked without the analytics event.
     */
    fun onTrainingToStartSelected(training: Training) {
        attemptToStartTraining(training)
    }

    fun onStartRunClicked(training: Training) {
        AnalyticsHelper.onStartSessionTapped()
        attemptToStartTraining(training)
    }

    /**
     * A null training skips both subscription checks in attemptToStartTraining; all other checks
     * still apply.
     */
    fun onStartFreeRunClicked() {
        attemptToStartTraining(null)
    }

    /**
     * Uses the scheme id stored in preferences, not schemeDetail, so it works even while the
     * scheme is still loading.
     */
    fun onTrainingClicked(training: Training) {
        AnalyticsHelper.onTrainingDetailsView()
        navigationMutableLiveData.value = Navigation.TrainingDetail(
            training.id, PreferencesHelper.getSelectedScheme()
        )
    }

    fun onChangeSchemeClicked() {
        AnalyticsHelper.onTrainingDetailsView()
        navigationMutableLiveData.value = Navigation.TrainingSettings(
            PreferencesHelper.getSelectedTraining(),
            PreferencesHelper.getSelectedScheme()
        )
    }

    fun onChangeTrainingClicked() {
        AnalyticsHelper.onTrainingDetailsView()
        navigationMutableLiveData.value = Navigation.TrainingSettings(
            PreferencesHelper.getSelectedTraining(),
            PreferencesHelper.getSelectedScheme()
        )
    }

    fun onRetryAudioFilesClicked() {
        refreshAudioFilesHelper.refresh()
    }

    /**
     * Retries the last request once the permission is granted; otherwise it reports the denial
     * instead of asking again.
     */
    fun onLocationPermissionUpdated() {
        if (!permissionsHelper.hasLocationPermission()) {
            errorMutableLiveData.value = Error.LOCATION_PERMISSION_DENIED
        } else {
            attemptToStartTraining(trainingToStart)
        }
    }

    fun onOpenLocationPermissionSettingsClicked() {
        navigationMutableLiveData.value = Navigation.LocationPermissionSettings
    }

    fun onOpenLocationSettingsClicked() {
        navigationMutableLiveData.value = Navigation.LocationSettings
    }

    /**
     * Sets the flag before leaving, so the next start attempt skips the battery prompt even if the
     * setting stays unchanged.
     */
    fun onDisableBatteryOptimization() {
        batteryOptimizationUnderstood = true
        navigationMutableLiveData.value = Navigation.BatteryOptimizationSettings
    }

    fun onBatterySavingUnderstood() {
        batteryOptimizationUnderstood = true
        attemptToStartTraining(trainingToStart)
    }

    /**
     * Does not set batteryOptimizationUnderstood. The saved preference makes
     * getHasIgnoredDisablingOptimizationDialog skip the prompt instead.
     */
    fun onBatterySavingUnderstoodDontShowAgain() {
        PreferencesHelper.saveIgnoredDisablingOptimization(true)
        attemptToStartTraining(trainingToStart)
    }

    fun onCoachClicked() {
        navigationMutableLiveData.value = Navigation.Chat
    }

    fun onMusicClicked() {
        navigationMutableLiveData.value = Navigation.Playlist
    }

    fun onSettingsClicked() {
        AnalyticsHelper.onSettingsTapped()
        navigationMutableLiveData.value = Navigation.Settings
    }

    /**
     * Emits only on a real change, so echoing the observed value back does not loop.
     */
    fun onIndoorChecked(indoor: Boolean) {
        if (this.indoor != indoor) {
            this.indoor = indoor
            indoorToggleMutableLiveData.value = indoor
        }
    }

    fun onTestOptionsClicked() {
        navigationMutableLiveData.value = Navigation.TestOptions
    }

    fun onIncompatibleCoachUpdateAppClicked() {
        navigationMutableLiveData.value = Navigation.UpdateInStore
    }

    fun onIncompatibleCoachUpdateSelectOtherClicked() {
        navigationMutableLiveData.value = Navigation.SelectCoach
    }

    fun onNoSubscriptionForCoachBuyClicked() {
        navigationMutableLiveData.value = Navigation.Subscription
    }

    fun onNoSubscriptionForCoachSwitchClicked() {
        navigationMutableLiveData.value = Navigation.SelectCoach
    }

    /**
     * Retries only if the disclaimer is recorded as accepted; otherwise closing it leaves the
     * start request pending.
     */
    fun onTreadmillDisclaimerRead() {
        if (PreferencesHelper.getTreadmillDisclaimerAccepted()) {
            attemptToStartTraining(trainingToStart)
        }
    }

    fun onHeartRateClicked() {
        navigationMutableLiveData.value = Navigation.HeartRateMonitorSettings
    }

    //region BLEConnectionHelper.ConnectionListener

    override fun onConnectionStateChanged(state: BLEConnectionHelper.BLEConnectionState) {
        // Ignores the given state and reads isConnecting and isConnected from the helper directly.
        updateHeartRateConnectionState()
    }

    override fun onUnableToConnect() {}

    override fun onHeartRateReceived(heartRate: Int) {
        heartRateMutableLiveData.value = heartRate
    }

    //endregion

    private fun updateHeartRateConnectionState() {
        heartRateMonitorConnectionStateMutableLiveData.value = HeartRateMonitorConnectData(
            bleConnectionHelper.isConnecting,
            bleConnectionHelper.isConnected
        )
    }

    /**
     * Example: an id of 0 disposes any running request and emits EMPTY. An id of 5 emits LOADING
     * and then LOADED on each scheme emission.
     */
    private fun getScheme(schemeId: Int) {
        schemeDisposable?.dispose()
        // The earlier request is already disposed at this point, so a late result for the old
        // scheme cannot overwrite EMPTY.
        if (schemeId <= 0) {
            schemeStateMutableLiveData.value = SchemeState.EMPTY
            return
        }

        schemeStateMutableLiveData.value = SchemeState.LOADING
        // Each emission stores the scheme and rebuilds both the list and the cards, since both
        // depend on schemeDetail.
        schemeDisposable = DataManager.getSchemeDetailWithUpdates(schemeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                schemeStateMutableLiveData.value = SchemeState.LOADED
                schemeDetail = it
                updateTrainingsList()
                updateTrainingCards()
            }, {
                // Only NoConnectionException maps to NO_CONNECTION; any other throwable maps to
                // ERROR.
                schemeStateMutableLiveData.value =
                    if (it is NoConnectionException) SchemeState.NO_CONNECTION
                    else SchemeState.ERROR

                checkError(
                    it,
                    ErrorHandler(ServerDownException::class.java) {},
                    ErrorHandler(NoConnectionException::class.java) {},
                    ErrorHandler(UnknownException::class.java) {}
                )
            }).apply { addDisposable(this) }
    }

    /**
     * Mirrors getScheme. The card shows LOADING right away, before the request starts, and a
     * selection of zero or below removes the training card.
     */
    private fun getTraining(trainingId: Int) {
        trainingDisposable?.dispose()
        if (trainingId <= 0) {
            trainingWithState = null
            updateTrainingCards()
            return
        }

        trainingWithState = Pair(null, RunCard.TrainingCard.TrainingState.LOADING)
        updateTrainingCards()
        trainingDisposable = DataManager.getTraining(trainingId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                trainingWithState = Pair(it, RunCard.TrainingCard.TrainingState.LOADED)
                updateTrainingCards()
            }, {
                // On failure the card keeps no training and shows NO_CONNECTION or ERROR, using
                // the same rule as the scheme state.
                trainingWithState = Pair(
                    null,
                    if (it is NoConnectionException) RunCard.TrainingCard.TrainingState.NO_CONNECTION
                    else RunCard.TrainingCard.TrainingState.ERROR
                )
                updateTrainingCards()

                checkError(
                    it,
                    ErrorHandler(ServerDownException::class.java) {},
                    ErrorHandler(NoConnectionException::class.java) {},
                    ErrorHandler(UnknownException::class.java) {}
                )
            }).apply { addDisposable(this) }
    }

    /**
     * Example: the trainings have ids 10, 11 and 12, the selected id is 11 and the last centered
     * id is 0. Only the second item is flagged, position 1 is emitted, and lastCenteredTrainingId
     * becomes 11.
     */
    private fun updateTrainingsList() {
        val selectedTrainingId = PreferencesHelper.getSelectedTraining()

        trainingsListMutableLiveData.value = schemeDetail?.trainings?.map {
            TrainingSmallListItem(it, it.id == selectedTrainingId)
        } ?: listOf()

        // If the selected training is not in the scheme, or the scheme has not loaded, the index
        // is -1. Nothing is emitted and lastCenteredTrainingId stays unchanged, so a later rebuild
        // can still center it.
        if (selectedTrainingId != lastCenteredTrainingId) {
            val selectedTrainingPosition =
                schemeDetail?.trainings?.indexOfFirst { it.id == selectedTrainingId } ?: -1
            if (selectedTrainingPosition != -1) {
                centerTrainingPositionMutableLiveData.value = selectedTrainingPosition
                lastCenteredTrainingId = selectedTrainingId
            }
        }
    }

    /**
     * Exactly one branch fires per call, and the first that matches wins. Example: when an indoor
     * training is selected, the coach is unlocked, all checks pass and audio is PRESENT, but the
     * disclaimer is not accepted, only TreadmillDisclaimer is emitted. onTreadmillDisclaimerRead
     * then repeats the whole check list.
     */
    private fun attemptToStartTraining(training: Training?) {
        trainingToStart = training
        val coachId = PreferencesHelper.getCoachId()
        val userUnlockedCoachIds = PreferencesHelper.getUserUnlockedCoachIds()
        when {
            // With no unlocked coach at all, the user goes to the subscription screen. With other
            // coaches unlocked but not the current one, they get a switch-or-buy message instead.
            training != null && userUnlockedCoachIds.isEmpty() -> {
                navigationMutableLiveData.value = Navigation.Subscription
            }
            training != null && !userUnlockedCoachIds.contains(coachId) -> {
                messageMutableLiveData.value = Message.NoSubscriptionForCoach(
                    PreferencesHelper.getCoachName() ?: ""
                )
            }
            // The compatibility check also applies to free runs. A missing minimum version is
            // passed on as an empty string.
            !CoachAssetsHelper.isCoachCompatibleWithApp(PreferencesHelper.getCoachAudioPackageMinVersion() ?: "") -> {
                errorMutableLiveData.value = Error.INVALID_COACH
            }
            // The battery prompt appears only if the user never chose "don't show again", the app
            // is still optimized, and the prompt was not already accepted in this ViewModel.
            !PreferencesHelper.getHasIgnoredDisablingOptimizationDialog() && !powerManagerHelper.isIgnoringBatteryOptimizations() && !batteryOptimizationUnderstood -> {
                messageMutableLiveData.value = Message.BatteryOptimization
            }
            // Both location checks are skipped indoors, so treadmill runs need neither permission
            // nor enabled location.
            !indoor && !permissionsHelper.hasLocationPermission() -> {
                errorMutableLiveData.value = Error.NO_LOCATION_PERMISSION
            }
            !indoor && !locationSettingsHelper.isLocationEnabled() -> {
                errorMutableLiveData.value = Error.LOCATION_DISABLED
            }
            // The status is read fresh from the helper here, not from the audioFilesStatus field.
            RefreshAudioFilesHelper.getAudioFilesStatus().status == RefreshAudioFilesHelper.AudioFilesStatus.Status.LOADING -> {
                errorMutableLiveData.value = Error.LOADING_AUDIO_FILES
            }
            RefreshAudioFilesHelper.getAudioFilesStatus().status == RefreshAudioFilesHelper.AudioFilesStatus.Status.NOT_PRESENT -> {
                errorMutableLiveData.value = Error.MISSING_AUDIO_FILES
            }
            indoor && !PreferencesHelper.getTreadmillDisclaimerAccepted() -> {
                navigationMutableLiveData.value = Navigation.TreadmillDisclaimer
            }
            // If the status matches none of the checked values, no branch fires and the request
            // produces nothing.
            RefreshAudioFilesHelper.getAudioFilesStatus().status == RefreshAudioFilesHelper.AudioFilesStatus.Status.PRESENT -> {
                startTraining(training)
            }
        }
    }

    /**
     * Example: an indoor distance training with multiple segments gives Treadmills(id, true,
     * false). An indoor free run gives Treadmills(0, false, true). An outdoor free run gives
     * RunSession(0, OUTDOOR).
     */
    private fun startTraining(training: Training?) {
        if (indoor) {
            navigationMutableLiveData.value = Navigation.Treadmills(
                training?.id ?: 0,
                training?.isDistanceTraining ?: false,
                !(training?.isDistanceTrainingWithMultipleSegments ?: false)
            )
        } else {
            navigationMutableLiveData.value = Navigation.RunSession(
                training?.id ?: 0,
                TrainingSessionType.OUTDOOR
            )
        }
        setBackToOutdoor = true
    }

    /**
     * The loading flag comes from the cached audioFilesStatus, so the cards follow the status
     * stream, not the value read in attemptToStartTraining.
     */
    private fun updateTrainingCards() {
        val audioFilesLoading =
            audioFilesStatus == RefreshAudioFilesHelper.AudioFilesStatus.Status.LOADING
        val trainingCard = trainingWithState?.let {
            RunCard.TrainingCard(
                it.first,
                schemeDetail?.scheme?.name,
                it.second,
                audioFilesLoading
            )
        }
        val freeRunCard = RunCard.FreeRunCard(audioFilesLoading)

        // listOfNotNull drops the training card when no training is selected, leaving only the
        // free run card.
        trainingMutableLiveData.value = listOfNotNull(trainingCard, freeRunCard)
    }

    /**
     * The result and any error are both ignored.
     */
    private fun sendHomeChat() {
        addDisposable(
            DataManager.sendHomeChat()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {})
        )
    }

    private fun getLatestChatMessage() {
        addDisposable(
            DataManager.getLatestChatMessage()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only success updates the chat text; on error the previous value stays.
                    chatMessageMutableLiveData.value = it.message
                }, {

                })
        )
    }

    /**
     * Builds HomeViewModel with the five helpers, so they can be passed in from outside instead of
     * through a no-argument constructor.
     */
    class Factory(
        private val refreshAudioFilesHelper: RefreshAudioFilesHelper,
        private val permissionsHelper: PermissionsHelper,
        private val locationSettingsHelper: LocationSettingsHelper,
        private val powerManagerHelper: PowerManagerHelper,
        private val bleConnectionHelper: BLEConnectionHelper
    ) : ViewModelProvider.Factory {
        /**
         * Returns a new HomeViewModel for any requested modelClass, cast unchecked to T.
         */
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return HomeViewModel(
                refreshAudioFilesHelper, permissionsHelper, locationSettingsHelper,
                powerManagerHelper, bleConnectionHelper
            ) as T
        }
    }
}
