/*
 * Provides shared UI state and error routing for view models: a loading flag, one-shot error
 * streams, validation and clear messages, locked-account dialog state and a login-navigation
 * event. Subclasses run Rx work, register each subscription with addDisposable so onCleared
 * disposes it, and pass failures to checkError, which either calls a caller-supplied handler or
 * maps the exception onto one of these streams. The locked-account dialog's log-out action calls
 * DataManager.logout, then hides the dialog and, unless canRedirectToLogin is overridden to return
 * false, emits the login event.
 */
package be.meltemex.start2run.ui.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.exceptions.ApiException
import be.meltemex.start2run.exceptions.ClearApiException
import be.meltemex.start2run.exceptions.InvalidTokensException
import be.meltemex.start2run.exceptions.LockedAccountException
import be.meltemex.start2run.exceptions.NoConnectionException
import be.meltemex.start2run.exceptions.ServerDownException
import be.meltemex.start2run.exceptions.UnknownException
import be.meltemex.start2run.exceptions.ValidationException
import be.meltemex.start2run.utils.SingleLiveEvent

import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import retrofit2.HttpException

abstract class BaseViewModel : ViewModel() {
    protected val loadingMutableLiveData = MutableLiveData(false)
    val loadingLiveData: LiveData<Boolean>
        get() = loadingMutableLiveData

    private val baseErrorMutableLiveData = SingleLiveEvent<BaseError>()
    val baseErrorLiveData: LiveData<BaseError>
        get() = baseErrorMutableLiveData

    private val validationErrorMutableLiveData = SingleLiveEvent<List<String>>()
    val validationErrorLiveData: LiveData<List<String>>
        get() = validationErrorMutableLiveData

    private val clearErrorMutableLiveData = SingleLiveEvent<String>()
    val clearErrorLiveData: LiveData<String>
        get() = clearErrorMutableLiveData

    /**
     * errorMessage defaults to empty so the hidden state can be built without a message.
     */
    data class LockedAccountDialogState(val isVisible: Boolean, val errorMessage: String = "")

    private val lockedAccountDialogStateMutableLiveData = MutableLiveData(LockedAccountDialogState(false))
    val lockedAccountDialogStateLiveData: LiveData<LockedAccountDialogState>
        get() = lockedAccountDialogStateMutableLiveData

    private val lockedAccountDialogLoadingMutableLiveData = MutableLiveData(false)
    val lockedAccountDialogLoadingLiveData: LiveData<Boolean>
        get() = lockedAccountDialogLoadingMutableLiveData

    protected val showLoginMutableLiveData = SingleLiveEvent<Unit>()
    val showLoginLiveData: LiveData<Unit>
        get() = showLoginMutableLiveData

    private val disposables = CompositeDisposable()

    override fun onCleared() {
        super.onCleared()

        disposables.dispose()
    }

    fun onLockedAccountLogOutClicked() {
        // The dialog loading flag is reset in both the success and the error callback, so it
        // cannot stay on after logout ends; on failure the dialog itself stays visible.
        lockedAccountDialogLoadingMutableLiveData.value = true

        val disposable = DataManager.logout()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                lockedAccountDialogStateMutableLiveData.value = LockedAccountDialogState(false)
                lockedAccountDialogLoadingMutableLiveData.value = false

                // The dialog is hidden even when a subclass blocks the redirect through
                // canRedirectToLogin.
                if (canRedirectToLogin()) showLoginMutableLiveData.call()
            }, { _ ->
                lockedAccountDialogLoadingMutableLiveData.value = false
            })

        // Registered so that onCleared disposes the logout call if the view model is cleared
        // before it completes.
        addDisposable(disposable)
    }

    fun onInvalidTokensUnderstoodClicked() {
        if (canRedirectToLogin()) showLoginMutableLiveData.call()
    }

    enum class BaseError {
        SERVER_DOWN,
        INVALID_TOKENS,
        NO_CONNECTION,
        GENERAL
    }

    /**
     * Override hook; returning false suppresses the login event from both the log-out and the
     * invalid-tokens actions.
     */
    protected open fun canRedirectToLogin() = true

    protected fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    // A handler registered for the exact error class wins; otherwise the error is mapped to the shared error streams
    @Throws(IOException::class)
    protected fun checkError(error: Throwable, vararg knownErrorHandlers: BaseViewModel.ErrorHandler) {
        // Matching uses exact class equality, so a handler registered for a superclass such as
        // Exception does not fire for ServerDownException; if several handlers share a class, find
        // picks the first.
        knownErrorHandlers.find { error::class.java == it.errorType }?.handler?.let {
            it(error)
        } ?: run {
            // These branches use is checks, so subclasses of each exception also match, and the
            // first matching branch wins.
            when (error) {
                is ServerDownException -> baseErrorMutableLiveData.value = BaseError.SERVER_DOWN
                is LockedAccountException -> lockedAccountDialogStateMutableLiveData.value = LockedAccountDialogState(true, error.apiErrorMessage)
                is ValidationException -> validationErrorMutableLiveData.value = error.errorMessages
                is InvalidTokensException -> baseErrorMutableLiveData.value = BaseError.INVALID_TOKENS
                is NoConnectionException -> baseErrorMutableLiveData.value = BaseError.NO_CONNECTION
                is ClearApiException -> clearErrorMutableLiveData.value = error.errorMessage
                else -> {
                    // Only errors outside the mapped types are reported to Bugsnag.
                    logError(error)

                    // A handler registered for UnknownException receives the original error
                    // wrapped; without such a handler the GENERAL error is emitted.
                    knownErrorHandlers.find { UnknownException::class.java == it.errorType }?.handler?.let {
                        it(UnknownException(error))
                    } ?: run {
                        onGeneralError()
                    }
                }
            }
        }
    }

    protected fun onGeneralError() {
        baseErrorMutableLiveData.value = BaseError.GENERAL
    }

    @Throws(IOException::class)
    private fun logError(error: Throwable) {
        // An HttpException is wrapped in ApiException before reporting; any other error is
        // reported unchanged, at warning severity.
        val downloadError = (error as? HttpException)?.let {
            ApiException(it)
        } ?: error

        Bugsnag.notify(downloadError, Severity.WARNING)
    }

    /**
     * Pairs an exception class with the callback that checkError invokes when the thrown error has
     * exactly that class.
     */
    class ErrorHandler(val errorType: Class<out Throwable>, val handler: (Throwable) -> Unit)
}
