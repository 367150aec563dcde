/*
 * Drives the login screen: it keeps the email and password as they are typed, validates them, and
 * turns each of the three sign-in buttons (email, Facebook, Apple) into a request to show the
 * terms and conditions. Only after the terms are accepted does it run the chosen method. For email
 * it calls DataManager directly. For Facebook and Apple it hands a helper to the view, and that
 * helper's success listener later exchanges a token through DataManager. Every successful login
 * ends in onLoggedIn, which picks the next screen. The view hears about all of this only through
 * the exposed LiveData fields, most of them backed by SingleLiveEvent.
 */
package be.meltemex.start2run.ui.onboarding.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.BuildConfig
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.extensions.isValidEmailAddress
import be.meltemex.start2run.extensions.isValidInput
import be.meltemex.start2run.model.User
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.AppleHelper
import be.meltemex.start2run.utils.FacebookHelper
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LoginViewModel : BaseViewModel() {

    private val showForgotPasswordMutableLiveData = SingleLiveEvent<Unit>()
    val showForgotPasswordLiveData: LiveData<Unit> = showForgotPasswordMutableLiveData

    private val errorMutableLiveData = SingleLiveEvent<Error>()
    val errorLiveData: LiveData<Error> = errorMutableLiveData

    private val showTermsAndConditionsMutableLiveData = SingleLiveEvent<Unit>()
    val showTermsAndConditionsLiveData: LiveData<Unit> = showTermsAndConditionsMutableLiveData

    private val showWebViewMutableLiveData = SingleLiveEvent<String>()
    val showWebViewLiveData: LiveData<String> = showWebViewMutableLiveData

    private val facebookHelperMutableLiveData = MutableLiveData<FacebookHelper>()
    val facebookHelperLiveData: LiveData<FacebookHelper> = facebookHelperMutableLiveData

    private val showFacebookLoginMutableLiveData = SingleLiveEvent<Unit>()
    val showFacebookLoginLiveData: LiveData<Unit> = showFacebookLoginMutableLiveData

    private val showAppleLoginMutableLiveData = SingleLiveEvent<AppleHelper>()
    val showAppleLoginLiveData: LiveData<AppleHelper> = showAppleLoginMutableLiveData

    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    val navigationLiveData: LiveData<Navigation> = navigationMutableLiveData

    private val showHomeMutableLiveData = SingleLiveEvent<Unit>()
    val showHomeLiveData: LiveData<Unit> = showHomeMutableLiveData

    private val showSubscriptionMutableLiveData = SingleLiveEvent<Unit>()
    val showSubscriptionLiveData: LiveData<Unit> = showSubscriptionMutableLiveData

    /**
     * Set once from the build configuration at construction, so observers get the subtitle
     * visibility as soon as they subscribe.
     */
    private val subtitleVisibleMutableLiveData = MutableLiveData(BuildConfig.DISPLAY_APP_SUBTITLE)
    val subtitleVisibleLiveData: LiveData<Boolean> = subtitleVisibleMutableLiveData

    private val facebookHelper = FacebookHelper()
    private val appleHelper = AppleHelper()

    private var email: String? = null
    private var password: String? = null

    /**
     * Remembers which button started the flow so that onTermsAndConditionsAccepted can resume it;
     * it stays null until a login button passes its checks and is never cleared afterwards.
     */
    private var selectedLoginMethod: LoginMethod? = null

    /**
     * The listeners are registered once, and both helpers live as long as this view model, so the
     * same instances are handed to the view on every attempt.
     */
    init {
        facebookHelper.setSuccessListener(::logInWithFacebookToken)
        facebookHelper.setErrorListener { errorMutableLiveData.value = Error.FACEBOOK }

        appleHelper.setSuccessListener(::logInWithAppleToken)
        appleHelper.setErrorListener { errorMutableLiveData.value = Error.APPLE }
    }

    override fun canRedirectToLogin() = false

    fun onLogInClicked() {
        // If either field fails isValidInput, the result is EMPTY_INPUT whatever the email looks
        // like; the address format is checked only after both fields pass.
        if (email.isValidInput() && password.isValidInput()) {
            if (!email.isValidEmailAddress()) {
                errorMutableLiveData.value = Error.INVALID_EMAIL
            } else {
                selectedLoginMethod = LoginMethod.EMAIL
                // Nothing is sent yet; the stored credentials are used only when the terms are
                // accepted.
                showTermsAndConditionsMutableLiveData.call()
            }
        } else errorMutableLiveData.value = Error.EMPTY_INPUT
    }

    fun onLogInWithFacebookClicked() {
        selectedLoginMethod = LoginMethod.FACEBOOK
        showTermsAndConditionsMutableLiveData.call()
    }

    fun onLogInWithAppleClicked() {
        selectedLoginMethod = LoginMethod.APPLE
        showTermsAndConditionsMutableLiveData.call()
    }

    fun onRegisterClicked() {
        navigationMutableLiveData.value = Navigation.Registration
    }

    fun onForgotPasswordClicked() {
        showForgotPasswordMutableLiveData.call()
    }

    /**
     * These fields are read when the terms are accepted, so an edit made between the click and the
     * acceptance changes what logInWithEmail sends.
     */
    fun onEmailInputChanged(email: String) {
        this.email = email
    }

    fun onPasswordInputChanged(password: String) {
        this.password = password
    }

    fun onTermsAndConditionsAccepted() {
        when (selectedLoginMethod) {
            LoginMethod.EMAIL -> logInWithEmail()
            LoginMethod.FACEBOOK -> logInWithFacebook()
            LoginMethod.APPLE -> logInWithApple()
            // Acceptance with no method selected does nothing.
            null -> {}
        }
    }

    /**
     * Declining leaves selectedLoginMethod unchanged, so a later acceptance still runs the last
     * chosen method.
     */
    fun onTermsAndConditionsDeclined() {
    }

    fun onLinkClicked(url: String) {
        showWebViewMutableLiveData.value = url
    }

    private fun logInWithEmail() {
        // The loading flag goes on before the request and is cleared in both the success and error
        // callbacks.
        loadingMutableLiveData.value = true

        // The request runs on the io scheduler, and results are delivered on the main thread
        // because LiveData.value may only be set there.
        val disposable = DataManager.logIn(email.orEmpty(), password.orEmpty())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    loadingMutableLiveData.value = false
                    onLoggedIn(it)
                },
                {
                    loadingMutableLiveData.value = false
                    checkError(it)
                }
            )

        addDisposable(disposable)
    }

    private fun logInWithFacebook() {
        // The helper is published before the event fires, so a view reacting to
        // showFacebookLoginLiveData already finds it in facebookHelperLiveData.
        facebookHelperMutableLiveData.value = facebookHelper
        showFacebookLoginMutableLiveData.call()
    }

    private fun logInWithApple() {
        // Unlike Facebook, the Apple helper travels inside the event itself.
        showAppleLoginMutableLiveData.value = appleHelper
    }

    /**
     * Called by facebookHelper's success listener; from here on it follows the same loading and
     * result path as the email login.
     */
    private fun logInWithFacebookToken(token: String) {
        loadingMutableLiveData.value = true

        val disposable = DataManager.logInWithFacebookToken(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    loadingMutableLiveData.value = false
                    onLoggedIn(it)
                },
                {
                    loadingMutableLiveData.value = false
                    checkError(it)
                }
            )

        addDisposable(disposable)
    }

    /**
     * Called by appleHelper's success listener with the string it produces.
     */
    private fun logInWithAppleToken(loginData: String) {
        loadingMutableLiveData.value = true

        val disposable = DataManager.logInWithAppleToken(loginData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    loadingMutableLiveData.value = false
                    onLoggedIn(it)
                },
                {
                    loadingMutableLiveData.value = false
                    checkError(it)
                }
            )

        addDisposable(disposable)
    }

    private fun onLoggedIn(user: User) {
        AnalyticsHelper.onLoginSuccess()
        // Acceptance of the terms is saved only after a successful login, not when the user
        // accepts them.
        PreferencesHelper.saveUserAcceptedTerms(true)

        // The migration check comes first, so an unmigrated profile goes to UserMigration even for
        // a completed user. A completed user with no subscriptions gets showHome and then
        // showSubscription; any other user goes to CompleteProfile.
        if (!PreferencesHelper.getUserProfileMigrated()) {
            navigationMutableLiveData.value = Navigation.UserMigration
        } else if (user.completed) {
            showHomeMutableLiveData.call()

            if (user.subscriptions.isEmpty()) {
                showSubscriptionMutableLiveData.call()
            }
        } else {
            navigationMutableLiveData.value = Navigation.CompleteProfile
        }
    }

    sealed class Navigation {
        object Registration : Navigation()
        object CompleteProfile : Navigation()
        object UserMigration : Navigation()
    }

    enum class LoginMethod {
        EMAIL,
        FACEBOOK,
        APPLE
    }

    /**
     * FACEBOOK and APPLE come from the helpers' error listeners and the other two from input
     * checks; failed login requests go to checkError instead.
     */
    enum class Error {
        INVALID_EMAIL,
        EMPTY_INPUT,
        FACEBOOK,
        APPLE
    }

    /**
     * Ignores modelClass and always builds a LoginViewModel with no arguments.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return LoginViewModel() as T
        }
    }
}
