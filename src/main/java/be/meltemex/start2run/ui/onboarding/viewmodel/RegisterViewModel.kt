/*
 * Collects registration fields as they are typed and validates them in a fixed order when the user
 * taps register. When validation passes, it only asks the view to show the terms. The register
 * request is sent from onTermsAndConditionsAccepted. On success it records the acceptance and
 * routes the user: a completed user goes home, plus a subscription screen when they have no
 * subscriptions, and an incomplete user goes to CompleteProfile. A FailedLoginException becomes a
 * LOGIN error, and confirming that error closes the screen.
 */
package be.meltemex.start2run.ui.onboarding.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.BuildConfig
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.exceptions.FailedLoginException
import be.meltemex.start2run.extensions.isValidEmailAddress
import be.meltemex.start2run.extensions.isValidInput
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

@Suppress("EmptyFunctionBlock")
class RegisterViewModel : BaseViewModel() {

    /**
     * Each field is null until its input callback fires and is overwritten on every change.
     * Nothing here clears them.
     */
    private var firstName: String? = null
    private var lastName: String? = null
    private var email: String? = null
    private var password: String? = null
    private var repeatPassword: String? = null

    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    val closeScreenLiveData: LiveData<Unit> = closeScreenMutableLiveData

    private val errorMutableLiveData = SingleLiveEvent<Error>()
    val errorLiveData: LiveData<Error> = errorMutableLiveData

    private val showTermsAndConditionsMutableLiveData = SingleLiveEvent<Unit>()
    val showTermsAndConditionsLiveData: LiveData<Unit> = showTermsAndConditionsMutableLiveData

    private val showWebViewMutableLiveData = SingleLiveEvent<String>()
    val showWebViewLiveData: LiveData<String> = showWebViewMutableLiveData

    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    val navigationLiveData: LiveData<Navigation> = navigationMutableLiveData

    private val showHomeMutableLiveData = SingleLiveEvent<Unit>()
    val showHomeLiveData: LiveData<Unit> = showHomeMutableLiveData

    private val showSubscriptionMutableLiveData = SingleLiveEvent<Unit>()
    val showSubscriptionLiveData: LiveData<Unit> = showSubscriptionMutableLiveData

    private val subtitleVisibleMutableLiveData = MutableLiveData<Boolean>(BuildConfig.DISPLAY_APP_SUBTITLE)
    val subtitleVisibleLiveData: LiveData<Boolean> = subtitleVisibleMutableLiveData

    fun onFirstNameInputChanged(firstName: String) {
        this.firstName = firstName
    }

    fun onLastNameInputChanged(lastName: String) {
        this.lastName = lastName
    }

    fun onEmailInputChanged(email: String) {
        this.email = email
    }

    fun onPasswordInputChanged(password: String) {
        this.password = password
    }

    fun onRepeatPasswordInputChanged(repeatPassword: String) {
        this.repeatPassword = repeatPassword
    }

    fun onRegisterClicked() {
        // Each check returns early, so only the first failure is shown. For example, an empty last
        // name together with a malformed email yields EMPTY_INPUT only.
        if (!firstName.isValidInput()
            || !lastName.isValidInput()
            || !email.isValidInput()
            || !password.isValidInput()
            || !repeatPassword.isValidInput()
        ) {
            errorMutableLiveData.value = Error.EMPTY_INPUT
            return
        }

        if (!email.isValidEmailAddress()) {
            errorMutableLiveData.value = Error.INVALID_EMAIL
            return
        }

        // This is a structural string comparison, reached only after every field has passed
        // isValidInput.
        if (password != repeatPassword) {
            errorMutableLiveData.value = Error.PASSWORDS_DONT_MATCH
            return
        }

        // Passing validation does not register. The request waits until the view reports
        // acceptance of the terms.
        showTermsAndConditionsMutableLiveData.call()
    }

    fun onCancelClicked() {
        closeScreenMutableLiveData.call()
    }

    fun onTermsAndConditionsAccepted() {
        loadingMutableLiveData.value = true

        // Nothing is revalidated here, because this relies on onRegisterClicked having passed. The
        // elvis fallbacks only satisfy the String parameters.
        val disposable = DataManager.register(firstName ?: "", lastName ?: "", email ?: "", password ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { user ->
                    loadingMutableLiveData.value = false
                    // Acceptance is stored only after the server accepts the registration. A
                    // failed request leaves it unsaved.
                    PreferencesHelper.saveUserAcceptedTerms(true)
                    // For example, a completed user with an empty subscriptions list fires
                    // showHome and then showSubscription, while one subscription fires only
                    // showHome.
                    if (user.completed) {
                        showHomeMutableLiveData.call()

                        // Show additional subscription screen if necessary
                        if (user.subscriptions.isEmpty()) {
                            showSubscriptionMutableLiveData.call()
                        }
                    } else {
                        navigationMutableLiveData.value = Navigation.CompleteProfile
                    }
                },
                {
                    loadingMutableLiveData.value = false
                    // Only FailedLoginException is mapped to LOGIN here. Other errors are left to
                    // checkError.
                    checkError(it, ErrorHandler(FailedLoginException::class.java) {
                        errorMutableLiveData.value = Error.LOGIN
                    })
                }
            )
        addDisposable(disposable)
    }

    fun onLinkClicked(url: String) {
        showWebViewMutableLiveData.value = url
    }

    /**
     * After a LOGIN error the screen closes instead of staying open for a retry.
     */
    fun onLoginErrorConfirmed() {
        closeScreenMutableLiveData.call()
    }

    /**
     * Declining keeps every entered field, so pressing register again shows the terms again
     * without retyping.
     */
    fun onTermsAndConditionsDeclined() {
        // Nothing to do here
    }

    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return RegisterViewModel() as T
        }
    }

    /**
     * Modelled as a sealed class so that a when over it can be exhaustive; CompleteProfile is its
     * only case.
     */
    sealed class Navigation {
        object CompleteProfile : Navigation()
    }

    enum class Error {
        INVALID_EMAIL,
        EMPTY_INPUT,
        PASSWORDS_DONT_MATCH,
        LOGIN,
    }
}
