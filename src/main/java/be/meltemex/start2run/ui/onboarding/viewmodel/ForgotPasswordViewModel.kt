/*
 * Validates an email typed into a password-reset form and, when it passes, requests a reset link
 * off the main thread. Outcomes are published as LiveData. Invalid input and send failures arrive
 * as Error values. Success arrives as an event that the view confirms through
 * onSendLinkSuccessConfirmed, which is what finally closes the screen.
 */
package be.meltemex.start2run.ui.onboarding.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.BuildConfig
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.exceptions.UnknownException
import be.meltemex.start2run.extensions.isValidEmailAddress
import be.meltemex.start2run.extensions.isValidInput
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ForgotPasswordViewModel : BaseViewModel() {

    /**
     * Holds the latest text from onEmailInputChanged and is null before the first change.
     */
    private var email: String? = null

    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    val closeScreenLiveData: LiveData<Unit> = closeScreenMutableLiveData

    private val errorMutableLiveData = SingleLiveEvent<Error>()
    val errorLiveData: LiveData<Error> = errorMutableLiveData

    private val showSendLinkSuccessMutableLiveData = SingleLiveEvent<Unit>()
    val showSendLinkSuccessLiveData: LiveData<Unit> = showSendLinkSuccessMutableLiveData

    /**
     * The initial value comes from the build config and is never changed here.
     */
    private val subtitleVisibleMutableLiveData = MutableLiveData<Boolean>(BuildConfig.DISPLAY_APP_SUBTITLE)
    val subtitleVisibleLiveData: LiveData<Boolean> = subtitleVisibleMutableLiveData

    fun onCancelClicked() {
        closeScreenMutableLiveData.call()
    }

    fun onEmailInputChanged(email: String) {
        this.email = email
    }

    fun onSendClicked() {
        // If either check fails, INVALID_EMAIL is published and no loading state or request
        // starts.
        if (!email.isValidInput() || !email.isValidEmailAddress()) {
            errorMutableLiveData.value = Error.INVALID_EMAIL
            return
        }

        loadingMutableLiveData.value = true

        // The elvis fallback only satisfies the String parameter type. The email was already
        // checked above.
        val disposable = DataManager.sendForgotPasswordLink(email ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    loadingMutableLiveData.value = false
                    showSendLinkSuccessMutableLiveData.call()
                },
                {
                    loadingMutableLiveData.value = false
                    // The UnknownException handler publishes SEND_LINK and ignores the throwable
                    // itself.
                    checkError(it, ErrorHandler(UnknownException::class.java) {
                        errorMutableLiveData.value = Error.SEND_LINK
                    })
                }
            )
        addDisposable(disposable)
    }

    /**
     * The screen closes only after the user acknowledges success, not directly in the success
     * callback.
     */
    fun onSendLinkSuccessConfirmed() {
        closeScreenMutableLiveData.call()
    }

    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ForgotPasswordViewModel() as T
        }
    }

    enum class Error {
        INVALID_EMAIL,
        SEND_LINK,
    }
}
