/*
 * Backs the settings list screen: click handlers record an analytics event where they call one,
 * then post a Navigation or Message value for the view to observe. Creation sets a fixed app
 * version and loads the user, whose newsletter flag seeds both the email switch and the remembered
 * confirmed value. The email switch sends an update only when it differs from that confirmed
 * value, and rolls the switch back if the update fails. Logout asks for confirmation through a
 * Message, and only onLogoutConfirmed starts the request.
 */
package be.meltemex.start2run.ui.settings.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.ResourceProvider
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SettingsListViewModel : BaseViewModel() {

    private val closeScreenMutableLiveData: SingleLiveEvent<Unit> = SingleLiveEvent()
    private val emailCheckedMutableLiveData: MutableLiveData<Boolean> = MutableLiveData()
    private val appVersionMutableLiveData: MutableLiveData<AppVersion> = MutableLiveData()
    private val navigationMutableLiveData: SingleLiveEvent<Navigation> = SingleLiveEvent()
    private val messageMutableLiveData: SingleLiveEvent<Message> = SingleLiveEvent()

    /**
     * Last newsletter value the server confirmed, by loading or saving, as opposed to the switch
     * state. It stays false until getUser succeeds.
     */
    private var receiveNewsletter: Boolean = false

    init {
        // Version name and code are hard-coded strings here rather than read from the build.
        appVersionMutableLiveData.value = AppVersion("4.10.1", "1630")
        // Loading starts during construction, so the user request is already running when the
        // factory returns the model.
        getUser()
    }

    val closeScreenLiveData: LiveData<Unit>
        get() = closeScreenMutableLiveData

    val emailCheckedLiveData: LiveData<Boolean>
        get() = emailCheckedMutableLiveData

    val appVersionLiveData: LiveData<AppVersion>
        get() = appVersionMutableLiveData

    val navigationLiveData: LiveData<Navigation>
        get() = navigationMutableLiveData

    val messageLiveData: LiveData<Message>
        get() = messageMutableLiveData

    fun onCloseClicked() {
        AnalyticsHelper.onSettingsClose()
        closeScreenMutableLiveData.call()
    }

    fun onProfileClicked() {
        navigationMutableLiveData.value = Navigation.Profile
    }

    fun onHeartRateClicked() {
        AnalyticsHelper.onHeartRateZonesTapped()
        navigationMutableLiveData.value = Navigation.HeartRate
    }

    fun onHeartRateMonitorsClicked() {
        AnalyticsHelper.onHeartRateMonitorsTapped()
        navigationMutableLiveData.value = Navigation.HeartRateMonitors
    }

    fun onSpeedSettingsClicked() {
        AnalyticsHelper.onTreadmillTapped()
        navigationMutableLiveData.value = Navigation.SpeedSettings
    }

    fun onTrainingClicked() {
        AnalyticsHelper.onTrainingDetailsView()
        // The training and scheme ids are read from preferences at click time, so the destination
        // always gets the current selection.
        navigationMutableLiveData.value = Navigation.TrainingSettings(PreferencesHelper.getSelectedTraining(), PreferencesHelper.getSelectedScheme())
    }

    fun onCoachClicked() {
        AnalyticsHelper.onCoachTapped()
        navigationMutableLiveData.value = Navigation.Coach
    }

    fun onAudioClicked() {
        navigationMutableLiveData.value = Navigation.Audio
    }

    fun onSubscriptionsClicked() {
        navigationMutableLiveData.value = Navigation.Subscriptions
    }

    fun onIntegrationsClicked() {
        navigationMutableLiveData.value = Navigation.Integrations
    }

    /**
     * Example: with confirmed false, switching on posts true and saves it. A later switch event
     * carrying the already confirmed value sends no request.
     */
    fun onEmailSwitched(checked: Boolean) {
        emailCheckedMutableLiveData.value = checked
        if (receiveNewsletter != checked)
            saveEmailSettings(checked)
    }

    fun onTermsClicked() {
        navigationMutableLiveData.value = Navigation.WebView(ResourceProvider.getTermsLink())
    }

    fun onPrivacyClicked() {
        navigationMutableLiveData.value = Navigation.WebView(ResourceProvider.getPrivacyLink())
    }

    fun onLogOutClicked() {
        messageMutableLiveData.value = Message.LogOutConfirmation
    }

    fun onLogoutConfirmed() {
        logOut()
    }

    /**
     * Success and failure both clear the loading flag. The failure case passes the error to
     * checkError and leaves the switch unchanged.
     */
    private fun getUser() {
        loadingMutableLiveData.value = true

        val disposable = DataManager.getUser()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ user ->
                loadingMutableLiveData.value = false

                // The field and the switch get the same value, so the loaded state is not mistaken
                // for a user change that needs saving.
                receiveNewsletter = user.receiveNewsletter
                emailCheckedMutableLiveData.value = user.receiveNewsletter
            }, { e ->
                loadingMutableLiveData.value = false
                checkError(e)
            })

        addDisposable(disposable)
    }

    /**
     * The parameter shadows the field, which is why the success handler writes through this.
     */
    private fun saveEmailSettings(receiveNewsletter: Boolean) {
        loadingMutableLiveData.value = true

        val disposable = DataManager.updateUserSettings(receiveNewsletter)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loadingMutableLiveData.value = false

                // The confirmed value only moves after the server accepts the update.
                this.receiveNewsletter = receiveNewsletter
            }, { e ->
                loadingMutableLiveData.value = false
                // The switch is reverted to the opposite of the requested value. This is the value
                // held before the switch, because a save only starts when the two differ.
                emailCheckedMutableLiveData.value = !receiveNewsletter
                checkError(e)
            })

        addDisposable(disposable)
    }

    private fun logOut() {
        loadingMutableLiveData.value = true

        val disposable = DataManager.logout()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // An explicit logout shows the onboarding again
                PreferencesHelper.saveHasSeenOnboarding(false)
                // The success path posts Onboarding without clearing the loading flag. The failure
                // path clears it and reports the error.
                navigationMutableLiveData.value = Navigation.Onboarding
            }, { e ->
                loadingMutableLiveData.value = false
                checkError(e)
            })

        addDisposable(disposable)
    }

    /**
     * Both parts are kept as strings, so the code is not treated as a number.
     */
    data class AppVersion(val versionName: String, val versionCode: String)

    class Factory : ViewModelProvider.Factory {
        /**
         * modelClass is ignored, and the unchecked cast always yields a new SettingsListViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SettingsListViewModel() as T
        }
    }

    /**
     * Destinations posted on navigationLiveData. Only TrainingSettings and WebView carry data: ids
     * from preferences, or a link from ResourceProvider.
     */
    sealed class Navigation {
        object Profile : Navigation()
        object HeartRate : Navigation()
        object HeartRateMonitors : Navigation()
        object SpeedSettings : Navigation()
        class TrainingSettings(val trainingId: Int, val schemeId: Int) : Navigation()
        object Coach : Navigation()
        object Audio : Navigation()
        object Subscriptions : Navigation()
        object Integrations : Navigation()
        data class WebView(val url: String) : Navigation()
        object Onboarding : Navigation()
    }

    /**
     * One-off prompts for the view. LogOutConfirmation precedes onLogoutConfirmed.
     */
    sealed class Message {
        object LogOutConfirmation : Message()
    }
}
