/*
 * Gives screen activities shared handling of a BaseViewModel's error and session signals, plus
 * toast, keyboard and Rx helpers. After a subclass passes its view model to onViewModelReady, each
 * LiveData it exposes is observed with this activity as owner. Each one is routed to a handler
 * that shows a toast, a dialog or the login screen. The view model is kept so that dialog buttons
 * can report back to it.
 */
package be.meltemex.start2run.ui.base

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.onboarding.activity.LoginActivity
import be.meltemex.start2run.utils.InvalidTokensHelper
import be.meltemex.start2run.utils.LockedAccountHelper
import be.meltemex.start2run.views.Dialog
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Collects subscriptions from addDisposable; once this is disposed in onDestroy, RxJava
     * disposes anything added later straight away.
     */
    private val disposables = CompositeDisposable()
    private var baseViewModel: BaseViewModel? = null
    /**
     * Last toast shown, cancelled before the next one so that messages replace each other rather
     * than queue.
     */
    private var toast: Toast? = null

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    protected fun onViewModelReady(viewModel: BaseViewModel) {
        baseViewModel = viewModel
        viewModel.baseErrorLiveData.observe(this, ::onBaseErrorOccurred)
        viewModel.validationErrorLiveData.observe(this, ::onValidationErrorOccurred)
        viewModel.clearErrorLiveData.observe(this, ::onClearErrorOccurred)
        viewModel.lockedAccountDialogStateLiveData.observe(this, ::onLockedAccountDialogStateChanged)
        viewModel.lockedAccountDialogLoadingLiveData.observe(this, ::onLockedAccountDialogLoadingChanged)
        viewModel.showLoginLiveData.observe(this) { onShowLogin() }
    }

    /**
     * A resource id wins when both are given; with neither, nothing happens and the current toast
     * stays. For example, showToast(message = "Saved") falls through to the text branch.
     */
    fun showToast(messageResId: Int? = null, message: String? = null) {
        if (messageResId == null && message == null) return

        toast?.cancel()

        val newToast = messageResId?.let { Toast.makeText(this, it, Toast.LENGTH_LONG) }
            ?: Toast.makeText(this, message, Toast.LENGTH_LONG)

        newToast.show()
        toast = newToast
    }

    protected fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    /**
     * Hides the soft keyboard only when some view has focus, since its window token is needed.
     */
    protected fun dismissKeyboard() {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    protected open fun showGeneralError() {
        showToast(R.string.general_error_title)
    }

    /**
     * Server and connection errors become toasts, invalid tokens a dialog, GENERAL the overridable
     * showGeneralError, and any other value nothing.
     */
    private fun onBaseErrorOccurred(error: BaseViewModel.BaseError) {
        when (error) {
            BaseViewModel.BaseError.SERVER_DOWN -> {
                showToast(R.string.general_error_serviceUnavailable)
            }

            BaseViewModel.BaseError.INVALID_TOKENS -> {
                InvalidTokensHelper.getInstance().showInvalidTokensDialog(this) {
                    baseViewModel?.onInvalidTokensUnderstoodClicked()
                }
            }

            BaseViewModel.BaseError.NO_CONNECTION -> {
                showToast(R.string.general_error_noConnection)
            }

            BaseViewModel.BaseError.GENERAL -> {
                showGeneralError()
            }

            else -> {
                // do nothing
            }
        }
    }

    /**
     * Joins all messages into one dialog, one per line.
     */
    private fun onValidationErrorOccurred(errorMessages: List<String>) {
        Dialog(this)
            .setMessage(message = errorMessages.joinToString("\n"))
            .setPositiveButton(R.string.general_button_ok)
            .show()
    }

    protected open fun onClearErrorOccurred(clearError: String) {
        showToast(message = clearError)
    }

    /**
     * Visibility decides between showing the locked-account dialog, whose log-out button reports
     * to the stored view model, and dismissing it.
     */
    private fun onLockedAccountDialogStateChanged(state: BaseViewModel.LockedAccountDialogState) {
        if (state.isVisible) {
            LockedAccountHelper.getInstance()
                .showLockedAccountDialog(this, state.errorMessage) {
                    baseViewModel?.onLockedAccountLogOutClicked()
                }
        } else {
            LockedAccountHelper.getInstance().dismissDialog()
        }
    }

    private fun onLockedAccountDialogLoadingChanged(loading: Boolean) {
        LockedAccountHelper.getInstance().setLoading(loading)
    }

    /**
     * Starts the login screen on top without finishing this activity.
     */
    private fun onShowLogin() {
        startActivity(LoginActivity.getIntent(this))
    }
}
