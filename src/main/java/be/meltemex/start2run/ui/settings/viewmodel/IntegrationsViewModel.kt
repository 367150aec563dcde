/*
 * Reads the user once at creation to learn whether they have a subscription and whether a Strava
 * integration exists, and reflects both in LiveData. A Strava click either sends non-subscribers
 * to the subscription screen or emits a Message asking to confirm connecting or disconnecting.
 * Connecting builds the authorization URL for a web view. The redirect back is checked, and its
 * code is exchanged through DataManager.addStravaIntegration, whose result becomes the stored
 * integration. stravaIntegration and hasSubscription are the state that every click handler reads.
 */
package be.meltemex.start2run.ui.settings.viewmodel

import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.BuildConfig
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.model.Integration
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.ResourceProvider
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Connects and disconnects Strava, for subscribers only. Strava's authorization page redirects to
 * the app with a code, which arrives as uri when the redirect started this screen, or through
 * onReceivedStravaRedirect. The back button shows only when openedFromOtherSetting is true.
 */
class IntegrationsViewModel(uri: Uri?, openedFromOtherSetting: Boolean) : BaseViewModel() {

    companion object {
        /**
         * Matched against Integration.type to pick Strava out of the user's integrations.
         */
        private const val TYPE_STRAVA = "strava"
        private const val STRAVA_AUTHORIZE_URL = "https://www.strava.com/oauth/mobile/authorize"
        /**
         * Placeholder: no real Strava account is configured.
         */
        private const val STRAVA_CLIENT_ID = "0"
        /**
         * Uploading runs needs this scope; the user may untick it on Strava's page.
         */
        private const val STRAVA_SCOPE_UPLOAD = "activity:write"
    }

    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    private val closeFlowMutableLiveData = SingleLiveEvent<Unit>()
    private val backButtonVisibleMutableLiveData = MutableLiveData(openedFromOtherSetting)
    /**
     * False until the user is loaded.
     */
    private val integrationStravaConnectedMutableLiveData = MutableLiveData(false)
    private val showWebViewMutableLiveData = SingleLiveEvent<String>()
    private val errorMutableLiveData = SingleLiveEvent<Error>()
    private val showSubscriptionMutableLiveData = SingleLiveEvent<Unit>()
    private val messageMutableLiveData = SingleLiveEvent<Message>()
    /**
     * Shown only to users without a subscription.
     */
    private val integrationsInfoVisibleMutableLiveData = MutableLiveData(false)

    val closeScreenLiveData: LiveData<Unit> = closeScreenMutableLiveData
    val closeFlowLiveData: LiveData<Unit> = closeFlowMutableLiveData
    val backButtonVisibleLiveData: LiveData<Boolean> = backButtonVisibleMutableLiveData
    val integrationStravaConnectedLiveData: LiveData<Boolean> = integrationStravaConnectedMutableLiveData
    val showWebViewLiveData: LiveData<String> = showWebViewMutableLiveData
    val errorLiveData: LiveData<Error> = errorMutableLiveData
    val showSubscriptionLiveData: LiveData<Unit> = showSubscriptionMutableLiveData
    val messageLiveData: LiveData<Message> = messageMutableLiveData
    val integrationsInfoVisibleLiveData: LiveData<Boolean> = integrationsInfoVisibleMutableLiveData

    /**
     * The integration that removeIntegration receives. Null means not connected.
     */
    private var stravaIntegration: Integration? = null
    /**
     * False until the user read succeeds. Strava clicks made before that, or after a failed read,
     * lead to the subscription screen.
     */
    private var hasSubscription = false

    init {
        // The redirect is handled once the user is known, so the user read cannot overwrite the integration it adds.
        getUser { uri?.let { onReceivedStravaRedirect(it) } }
    }

    private fun getUser(onLoaded: () -> Unit) {
        loadingMutableLiveData.value = true
        addDisposable(
            DataManager.getUserOnce()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ user ->
                    loadingMutableLiveData.value = false
                    // Any subscription counts. An empty list means none.
                    hasSubscription = user.subscriptions.isNotEmpty()
                    integrationsInfoVisibleMutableLiveData.value = !hasSubscription
                    // The first integration of type strava is used. A null integrations list
                    // counts as not connected.
                    setStravaIntegration(user.integrations?.find { it.type == TYPE_STRAVA })
                    // Called only on success. If the read fails, a redirect uri passed at creation
                    // is not handled.
                    onLoaded()
                }, {
                    loadingMutableLiveData.value = false
                    checkError(it)
                })
        )
    }

    /**
     * Keeps the field and the connected flag together. Change the integration only through this
     * method.
     */
    private fun setStravaIntegration(integration: Integration?) {
        stravaIntegration = integration
        integrationStravaConnectedMutableLiveData.value = integration != null
    }

    fun onCloseClicked() {
        closeFlowMutableLiveData.call()
    }

    fun onBackClicked() {
        closeScreenMutableLiveData.call()
    }

    fun onSubscribeClicked() {
        showSubscriptionMutableLiveData.call()
    }

    fun onIntegrationStravaClicked() {
        when {
            // Subscription is checked first, so non-subscribers see the subscription screen even
            // when an integration is stored.
            !hasSubscription -> showSubscriptionMutableLiveData.call()
            stravaIntegration != null -> messageMutableLiveData.value = Message.StravaDisconnect
            else -> messageMutableLiveData.value = Message.StravaConnect
        }
    }

    fun onStravaConnectConfirmed() {
        // The redirect URI is the application id used as the scheme plus the host from
        // ResourceProvider, which is the same host that onReceivedStravaRedirect checks. The scope
        // asks for upload plus read.
        showWebViewMutableLiveData.value = Uri.parse(STRAVA_AUTHORIZE_URL).buildUpon()
            .appendQueryParameter("client_id", STRAVA_CLIENT_ID)
            .appendQueryParameter("redirect_uri", "${BuildConfig.APPLICATION_ID}://${ResourceProvider.getStravaRedirectHost()}")
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("approval_prompt", "auto")
            .appendQueryParameter("scope", "$STRAVA_SCOPE_UPLOAD,read")
            .build().toString()
    }

    /**
     * Other links to the app are ignored. A denied authorization or a missing upload scope is
     * reported as STRAVA_PERMISSIONS.
     */
    fun onReceivedStravaRedirect(uri: Uri) {
        if (uri.host != ResourceProvider.getStravaRedirectHost()) return
        val code = uri.getQueryParameter("code")
        // Example: scope=read,activity:write splits into two entries and passes. scope=read alone,
        // a missing scope, or a missing or empty code gives STRAVA_PERMISSIONS without any network
        // call.
        val scopes = uri.getQueryParameter("scope")?.split(",") ?: emptyList()
        if (code.isNullOrEmpty() || !scopes.contains(STRAVA_SCOPE_UPLOAD)) {
            errorMutableLiveData.value = Error.STRAVA_PERMISSIONS
            return
        }
        loadingMutableLiveData.value = true
        addDisposable(
            DataManager.addStravaIntegration(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadingMutableLiveData.value = false
                    // The integration returned by DataManager becomes the stored one.
                    setStravaIntegration(it)
                }, {
                    loadingMutableLiveData.value = false
                    checkError(it)
                })
        )
    }

    fun onStravaDisconnectConfirmed() {
        // Does nothing when nothing is connected.
        val integration = stravaIntegration ?: return
        loadingMutableLiveData.value = true
        addDisposable(
            DataManager.removeIntegration(integration)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadingMutableLiveData.value = false
                    setStravaIntegration(null)
                }, {
                    loadingMutableLiveData.value = false
                    checkError(it)
                })
        )
    }

    /**
     * The only failure this model reports itself. All other failures go through checkError.
     */
    enum class Error {
        STRAVA_PERMISSIONS
    }

    /**
     * Each message requests a confirmation. The matching actions are onStravaConnectConfirmed and
     * onStravaDisconnectConfirmed.
     */
    sealed class Message {
        object StravaConnect : Message()
        object StravaDisconnect : Message()
    }

    /**
     * Passes the launch uri, which may be null, and the back-button flag. The cast ignores
     * modelClass.
     */
    class Factory(private val uri: Uri?, private val openedFromOtherSetting: Boolean) : ViewModelProvider.Factory {

        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return IntegrationsViewModel(uri, openedFromOtherSetting) as T
        }
    }
}
