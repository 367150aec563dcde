/*
 * Runs the startup sequence behind the splash screen. It checks for a forced app update, deletes
 * outdated audio packages, makes sure a coach is stored, and runs any Parse user migration or
 * profile migration before deciding where to navigate. Each step runs on an RxJava chain on the io
 * scheduler and hands its result back on the main thread to the next private step. Progress,
 * messages and navigation reach the view only through LiveData and SingleLiveEvent fields.
 * Navigation happens only through attemptToStartApp, which needs both a finished check sequence
 * and an elapsed coach display timer unless the user triggered it.
 */
package be.meltemex.start2run.ui.onboarding.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.BuildConfig
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.exceptions.FailedLoginException
import be.meltemex.start2run.exceptions.NoConnectionException
import be.meltemex.start2run.exceptions.ServerDownException
import be.meltemex.start2run.exceptions.UnknownException
import be.meltemex.start2run.exceptions.ValidationException
import be.meltemex.start2run.model.AppUpdateInfo
import be.meltemex.start2run.model.User
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.AudioFilesHelper
import be.meltemex.start2run.utils.LanguageUtil
import be.meltemex.start2run.utils.ParseHelper
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.ResourceProvider
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * skipVersionCheck is used only in init, to jump straight to the audio cleanup step without asking
 * the server for update info.
 */
class SplashViewModel constructor(private val parseHelper: ParseHelper,
                                  private val audioFilesHelper: AudioFilesHelper,
                                  skipVersionCheck: Boolean
) : BaseViewModel() {

    /**
     * Set to true once user or profile migration starts. It then picks the full-screen loader on
     * logout, and it allows SubscriptionAndHome to be chosen in attemptToStartApp.
     */
    private var migrationState = false
    /**
     * Kept after startUserMigration so that onRetryMigrationClicked can log in again with the same
     * token.
     */
    private var parseSessionToken: String? = null
    /**
     * Filled by the Parse login or by profile polling. attemptToStartApp reads only its
     * subscriptions, and only while migrationState is true.
     */
    private var user: User? = null
    /**
     * One of the two automatic start gates. It is set when onCoachPresent needs no migration or
     * when user migration fails, but never after a profile migration, which ends on
     * MigrationComplete and waits for onStartClicked.
     */
    private var areStartUpChecksCompleted = false
    /**
     * The second automatic start gate, set by the coach exposure timer in init.
     */
    private var isCoachExposureTimePassed = false
    private val fullScreenLoadingMutableLiveData = MutableLiveData<Boolean>(false)
    internal val errorMutableLiveData = SingleLiveEvent<Error>()
    private val showTermsAndConditionsMutableLiveData = SingleLiveEvent<Unit>()
    private val showTermsAndConditionsLogoutMutableLiveData = SingleLiveEvent<Unit>()
    private val messageTypeMutableLiveData = MutableLiveData<MessageType>(MessageType.None)
    private val backgroundMutableLiveData = MutableLiveData<String>()
    private val canRetryCoachMutableLiveData = MutableLiveData<Boolean>(false)

    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()

    val fullScreenLoadingLiveData: LiveData<Boolean> = fullScreenLoadingMutableLiveData
    val errorLiveData: LiveData<Error> = errorMutableLiveData
    val showTermsAndConditionsLiveData: LiveData<Unit> = showTermsAndConditionsMutableLiveData
    val showTermsAndConditionsLogoutLiveData: LiveData<Unit> = showTermsAndConditionsLogoutMutableLiveData
    val messageTypeLiveData: LiveData<MessageType> = messageTypeMutableLiveData
    val backgroundLiveData: LiveData<String> = backgroundMutableLiveData
    val canRetryCoachLiveData: LiveData<Boolean> = canRetryCoachMutableLiveData
    val navigationLiveData: LiveData<Navigation> = navigationMutableLiveData

    init {
        // Registered before the stored value is read below, so later changes to the onboarding
        // coach asset also update the background. onCleared unregisters this listener.
        PreferencesHelper.startListeningForChangesInCoachAssetOnboarding(this) { coachOnboardingUrl ->
            backgroundMutableLiveData.value = coachOnboardingUrl
        }
        backgroundMutableLiveData.value = PreferencesHelper.getCoachAssetOnboarding()

        // Keeps the splash visible for at least COACH_EXPOSURE_TIME seconds. The timer and the
        // startup checks each call attemptToStartApp, and whichever finishes second triggers
        // navigation. For example, if the checks finish at 0.5 s, nothing happens until the timer
        // fires at 2 s.
        val coachExposureTimeDisposable = Completable.timer(COACH_EXPOSURE_TIME, TimeUnit.SECONDS)
                                                     .subscribeOn(Schedulers.io())
                                                     .observeOn(AndroidSchedulers.mainThread())
                                                     .subscribe {
                                                         isCoachExposureTimePassed = true
                                                         attemptToStartApp()
                                                     }
        addDisposable(coachExposureTimeDisposable)

        if (!skipVersionCheck) {
            getAppUpdateInfo()
        } else {
            onNoUpdateNeeded()
        }
    }

    override fun onCleared() {
        super.onCleared()
        PreferencesHelper.stopListeningForChangesInCoachAssetOnboarding(this)
        PreferencesHelper.stopListeningForChangesInCoachFullName(this)
    }

    /**
     * Saves acceptance first, so the terms branch of attemptToStartApp no longer matches and the
     * next branch decides where to go right away.
     */
    fun onTermsAndConditionsAccepted() {
        PreferencesHelper.saveUserAcceptedTerms(true)
        attemptToStartApp(true)
    }

    fun onTermsAndConditionsDeclined() {
        showTermsAndConditionsLogoutMutableLiveData.call()
    }

    fun onLinkClicked(url: String) {
        navigationMutableLiveData.value = Navigation.Browser(url)
    }

    fun onRetryTermsAndConditionsClicked() {
        showTermsAndConditionsMutableLiveData.call()
    }

    /**
     * Uses the full-screen loader during migration, when the migration message is showing, and the
     * normal loader otherwise. On success the start decision runs again as a user action, so it
     * fires immediately without waiting for either gate.
     */
    fun onLogOutClicked() {
        if (migrationState) {
            fullScreenLoadingMutableLiveData.value = true
        } else {
            loadingMutableLiveData.value = true
        }

        val logoutDisposable = DataManager.logout()
                                          .subscribeOn(Schedulers.io())
                                          .observeOn(AndroidSchedulers.mainThread())
                                          .subscribe({
                                                         attemptToStartApp(true)
                                                     }, {
                                                         // Both loaders are cleared on failure because the
                                                         // loader that was shown depends on migrationState.
                                                         fullScreenLoadingMutableLiveData.value = false
                                                         loadingMutableLiveData.value = false
                                                     })
        addDisposable(logoutDisposable)
    }

    fun onUpdateButtonClicked() {
        navigationMutableLiveData.value = Navigation.Store
    }

    fun onStartClicked() {
        attemptToStartApp(true)
    }

    fun onRetryMigrationClicked() {
        logInWithParseSessionToken()
    }

    fun onSkipMigrationClicked() {
        onUserMigrationFailed()
    }

    /**
     * Hides the retry option before the request, so it cannot be pressed twice while getCoach is
     * running. onNoCoachPresent shows it again if the request fails.
     */
    fun onRetryCoachClicked() {
        canRetryCoachMutableLiveData.value = false
        getCoach()
    }

    private fun getAppUpdateInfo() {
        loadingMutableLiveData.value = true

        val updateDisposable = DataManager.getAppUpdateInfo()
                                          .subscribeOn(Schedulers.io())
                                          .observeOn(AndroidSchedulers.mainThread())
                                          .subscribe({ updateInfos ->
                                                         loadingMutableLiveData.value = false
                                                         // The first entry whose required build is higher
                                                         // than the installed one forces an update. For
                                                         // example, with VERSION_CODE 40 and entries
                                                         // requiring 38 and 41, the 41 entry is picked. If no
                                                         // entry qualifies, or the request fails, startup
                                                         // goes on as if no update were needed.
                                                         updateInfos.find { updateInfo -> updateInfo.requiredBuildNumber > BuildConfig.VERSION_CODE }
                                                                    ?.let { updateInfo -> onUpdateNeeded(updateInfo) }
                                                                    ?: run { onNoUpdateNeeded() }
                                                     }, {
                                                         loadingMutableLiveData.value = false
                                                         onNoUpdateNeeded()
                                                     })
        addDisposable(updateDisposable)
    }

    /**
     * Ends the sequence here. The update message stays on screen and only onUpdateButtonClicked
     * (to the store) is offered, so no later step or navigation runs.
     */
    private fun onUpdateNeeded(requiredUpdate: AppUpdateInfo) {
        val userFirstName = PreferencesHelper.getUserFirstName()
        // Falls back from the user's language to the default language, then to an empty message if
        // neither translation exists.
        val message: String = requiredUpdate.getMessage(LanguageUtil.getUserAppLanguage())
                ?: requiredUpdate.getMessage(LanguageUtil.getDefaultLanguage())
                ?: ""
        messageTypeMutableLiveData.value = MessageType.Update(ResourceProvider.getForcedUpdateTitle(userFirstName), message)
    }

    private fun onNoUpdateNeeded() {
        val outdatedAudios: List<File> = audioFilesHelper.outdatedAudioPackages

        if (outdatedAudios.isNotEmpty()) {
            loadingMutableLiveData.value = true

            // Deletes the files one by one on the io thread. onErrorComplete swallows a failed
            // delete, which also stops the remaining deletions, and startup still continues to the
            // coach step.
            val audioDeleteDisposable = Flowable.fromIterable(outdatedAudios)
                                                .doOnNext { outdatedAudio ->
                                                    audioFilesHelper.delete(outdatedAudio)
                                                }
                                                .ignoreElements()
                                                .onErrorComplete()
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe {
                                                    loadingMutableLiveData.value = false
                                                    onOutdatedFilesDeleted()
                                                }
            addDisposable(audioDeleteDisposable)
        } else {
            onOutdatedFilesDeleted()
        }
    }

    private fun onOutdatedFilesDeleted() {
        val coachId = PreferencesHelper.getCoachId()
        // A stored coach id of 0 is treated as no coach and triggers a fetch. Any other value
        // skips the network call.
        if (coachId == 0) {
            getCoach()
        } else {
            onCoachPresent()
        }
    }

    private fun getCoach() {
        loadingMutableLiveData.value = true

        // A logged-in user's coach comes from fetching the user, and the user value is discarded
        // by ignoreElement. Without an access token, the default coach is fetched instead.
        val coachCompletable = if (PreferencesHelper.getAccessToken() != null) {
            DataManager.getUserOnce()
                       .ignoreElement()
        } else {
            DataManager.getDefaultCoach()
        }
        val coachDisposable = coachCompletable.subscribeOn(Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe({
                                      loadingMutableLiveData.value = false
                                      onCoachPresent()
                                  }, { throwable ->
                                      loadingMutableLiveData.value = false
                                      // Every failure shows the coach error with a retry option.
                                      // The handlers passed to checkError add nothing beyond that,
                                      // and the sequence stops until onRetryCoachClicked runs
                                      // getCoach again.
                                      onNoCoachPresent()
                                      checkError(throwable,
                                                 ErrorHandler(ServerDownException::class.java) {
                                                     // Do nothing else than saying no coach present + retry button.
                                                 },
                                                 ErrorHandler(ValidationException::class.java) {
                                                     // Do nothing else than saying no coach present + retry button.
                                                 },
                                                 ErrorHandler(NoConnectionException::class.java) {
                                                     // Do nothing else than saying no coach present + retry button.
                                                 },
                                                 ErrorHandler(UnknownException::class.java) {
                                                     // Do nothing else than saying no coach present + retry button.
                                                 })
                                  })
        addDisposable(coachDisposable)
    }

    private fun onCoachPresent() {
        // Parse user migration takes priority. Profile migration runs only for a logged-in user
        // with both tokens whose profile is not yet marked migrated. Otherwise the checks are
        // complete.
        if (parseHelper.shouldMigrateUser()) {
            startUserMigration()
        } else if (PreferencesHelper.getAccessToken() != null &&
                PreferencesHelper.getRefreshToken() != null &&
                !PreferencesHelper.getUserProfileMigrated()) {
            startProfileMigration()
        } else {
            areStartUpChecksCompleted = true
            attemptToStartApp()
        }
    }

    private fun onNoCoachPresent() {
        messageTypeMutableLiveData.value = MessageType.CoachError
        canRetryCoachMutableLiveData.value = true
    }

    private fun startUserMigration() {
        migrationState = true
        // Shows the migration message at once with an empty name, so it is visible even when no
        // session token exists and migration fails right away.
        messageTypeMutableLiveData.value = MessageType.Migration("")
        val parseData = parseHelper.getParseData()
        val userFirstName = parseData?.user?.firstName ?: ""
        val parseSessionToken = parseData?.sessionToken
        if (parseSessionToken != null) {
            this.parseSessionToken = parseSessionToken
            messageTypeMutableLiveData.value = MessageType.Migration(userFirstName)
            logInWithParseSessionToken()
        } else {
            onUserMigrationFailed()
        }
    }

    private fun logInWithParseSessionToken() {
        loadingMutableLiveData.value = true
        // The stored token is used here so retries reuse it. A null token is sent as an empty
        // string.
        val loginDisposable = DataManager.logInWithParseToken(parseSessionToken ?: "")
                                         .subscribeOn(Schedulers.io())
                                         .observeOn(AndroidSchedulers.mainThread())
                                         .subscribe({ user ->
                                                        loadingMutableLiveData.value = false
                                                        this.user = user
                                                        onUserMigrationSuccess()
                                                    }, { throwable ->
                                                        loadingMutableLiveData.value = false
                                                        checkError(throwable,
                                                                   ErrorHandler(FailedLoginException::class.java) {
                                                                       onUserMigrationFailed()
                                                                   },
                                                                   ErrorHandler(UnknownException::class.java) {
                                                                       errorMutableLiveData.value = Error.LOGIN
                                                                   })
                                                    })
        addDisposable(loginDisposable)
    }

    private fun onUserMigrationSuccess() {
        // Marked as migrated before the profile check, for the same reason onUserMigrationFailed
        // does it.
        parseHelper.markUserAsMigrated()
        if (PreferencesHelper.getUserProfileMigrated()) {
            onProfileMigrated()
        } else {
            startProfileMigration()
        }
    }

    /**
     * Reached on a failed login, a missing Parse session token, or a user skip. It marks the user
     * as migrated and then completes the checks, so the app can start without the migrated
     * account.
     */
    internal fun onUserMigrationFailed() {
        parseHelper.markUserAsMigrated()
        areStartUpChecksCompleted = true
        attemptToStartApp()
    }

    private fun startProfileMigration() {
        migrationState = true
        loadingMutableLiveData.value = true
        messageTypeMutableLiveData.value = MessageType.Migration(PreferencesHelper.getUserFirstName() ?: "")

        // Polls the user every 2 seconds until the profile is marked as migrated
        val profileDisposable = DataManager.getUser()
                                           .firstOrError()
                                           .map { user -> UserMigrationWrapper(user, PreferencesHelper.getUserProfileMigrated()) }
                                           .onErrorReturn { _ -> UserMigrationWrapper(null, false) }
                                           .repeatWhen { completed -> completed.delay(2, TimeUnit.SECONDS) }
                                           .takeUntil { wrapper -> wrapper.migrated }
                                           .filter { wrapper -> wrapper.migrated }
                                           .subscribeOn(Schedulers.io())
                                           .observeOn(AndroidSchedulers.mainThread())
                                           .subscribe({ wrapper ->
                                                          loadingMutableLiveData.value = false
                                                          user = wrapper.user
                                                          onProfileMigrated()
                                                      }, { })
        addDisposable(profileDisposable)
    }

    /**
     * Does not set areStartUpChecksCompleted. After MigrationComplete, the app starts only when
     * onStartClicked passes wasUserAction.
     */
    private fun onProfileMigrated() {
        messageTypeMutableLiveData.value = MessageType.MigrationComplete
    }

    private fun attemptToStartApp(wasUserAction: Boolean = false) {
        // The branches are checked in order: terms not accepted by a logged-in user, then
        // onboarding not yet seen, then logged in, then login. The terms prompt waits only for the
        // checks, not for the coach timer.
        if (PreferencesHelper.getAccessToken() != null && PreferencesHelper.getRefreshToken() != null && !PreferencesHelper.getUserAcceptedTerms()) {
            if (wasUserAction || areStartUpChecksCompleted) {
                showTermsAndConditionsMutableLiveData.call()
            }
        } else if (!PreferencesHelper.getHasSeenOnboarding()) {
            // && binds tighter than ||, so this reads as wasUserAction ||
            // (areStartUpChecksCompleted && isCoachExposureTimePassed).
            if (wasUserAction || areStartUpChecksCompleted && isCoachExposureTimePassed) {
                navigationMutableLiveData.value = Navigation.Onboarding
            }
        } else if (PreferencesHelper.getAccessToken() != null && PreferencesHelper.getRefreshToken() != null) {
            if (wasUserAction || areStartUpChecksCompleted && isCoachExposureTimePassed) {
                // SubscriptionAndHome is chosen only after a migration in this session, with a
                // loaded user whose subscription list is present and empty. A null user or null
                // list leads to Home.
                if (migrationState && user?.subscriptions?.isEmpty() == true) {
                    navigationMutableLiveData.value = Navigation.SubscriptionAndHome
                } else {
                    navigationMutableLiveData.value = Navigation.Home
                }
            }
        } else {
            if (wasUserAction || areStartUpChecksCompleted && isCoachExposureTimePassed) {
                showLoginMutableLiveData.call()
            }
        }
    }

    /**
     * Returns false to BaseViewModel for this screen.
     */
    override fun canRedirectToLogin(): Boolean {
        return false
    }

    /**
     * Carries one poll result through the profile polling chain. user is null when the poll
     * failed.
     */
    private class UserMigrationWrapper(val user: User?,
                                       val migrated: Boolean)

    sealed class Navigation {
        object Onboarding : Navigation()
        object Home : Navigation()
        object SubscriptionAndHome : Navigation()
        class Browser(val url: String) : Navigation()
        object Store : Navigation()
    }

    sealed class MessageType {
        object None : MessageType()
        class Update(val title: String,
                     val message: String) : MessageType()

        class Migration(val userName: String) : MessageType()
        object MigrationComplete : MessageType()
        object CoachError : MessageType()
    }

    enum class Error {
        LOGIN
    }

    /**
     * Ignores modelClass and always builds a SplashViewModel, cast unchecked to T.
     */
    class Factory(private val parseHelper: ParseHelper,
                  private val audioFilesHelper: AudioFilesHelper,
                  private val skipVersionCheck: Boolean) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SplashViewModel(parseHelper, audioFilesHelper, skipVersionCheck) as T
        }
    }

    companion object {
        /**
         * The minimum splash display time, in seconds, used by the timer in init.
         */
        private const val COACH_EXPOSURE_TIME = 2L
    }
}
