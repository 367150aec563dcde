/*
 * Does for fragments what the activity base does: onViewModelReady ties a BaseViewModel's error
 * and session LiveData to handlers that show toasts, dialogs or the login screen. Observers are
 * bound to viewLifecycleOwner, so they stop when the fragment's view is destroyed, and a recreated
 * view needs a new call. Handlers that need a Context return quietly while the fragment is
 * detached. Toasts go through the hosting BaseActivity when there is one.
 */
package be.meltemex.start2run.ui.base

import android.widget.Toast
import androidx.fragment.app.Fragment
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.onboarding.activity.LoginActivity
import be.meltemex.start2run.utils.InvalidTokensHelper
import be.meltemex.start2run.utils.LockedAccountHelper
import be.meltemex.start2run.views.Dialog

abstract class BaseFragment : Fragment() {
    private var baseViewModel: BaseViewModel? = null

    /**
     * Must run between onCreateView and onDestroyView, since viewLifecycleOwner throws when no
     * view exists.
     */
    fun onViewModelReady(viewModel: BaseViewModel) {
        baseViewModel = viewModel
        viewModel.baseErrorLiveData.observe(viewLifecycleOwner, ::onBaseErrorOccurred)
        viewModel.validationErrorLiveData.observe(viewLifecycleOwner, ::onValidationErrorOccurred)
        viewModel.clearErrorLiveData.observe(viewLifecycleOwner, ::onClearErrorOccurred)
        viewModel.lockedAccountDialogStateLiveData.observe(viewLifecycleOwner, ::onLockedAccountDialogStateChanged)
        viewModel.lockedAccountDialogLoadingLiveData.observe(viewLifecycleOwner, ::onLockedAccountDialogLoadingChanged)
        viewModel.showLoginLiveData.observe(viewLifecycleOwner) { onShowLogin() }
    }

    /**
     * Handing off to a BaseActivity host lets it cancel the previous toast. With any other host
     * the toast is shown directly and earlier ones stay, and when the fragment is detached nothing
     * is shown.
     */
    fun showToast(messageResId: Int? = null, message: String? = null) {
        if (messageResId == null && message == null) return

        val activity = activity as? BaseActivity
        if (activity != null) {
            activity.showToast(messageResId, message)
            return
        }

        val context = context ?: return
        (messageResId?.let { Toast.makeText(context, it, Toast.LENGTH_LONG) }
            ?: Toast.makeText(context, message, Toast.LENGTH_LONG)).show()
    }

    protected open fun showGeneralError() {
        showToast(R.string.general_error_title)
    }

    /**
     * Same mapping as the activity: toasts for server and connection errors, a dialog for invalid
     * tokens, showGeneralError for GENERAL.
     */
    private fun onBaseErrorOccurred(error: BaseViewModel.BaseError) {
        when (error) {
            BaseViewModel.BaseError.SERVER_DOWN -> {
                showToast(R.string.general_error_serviceUnavailable)
            }

            BaseViewModel.BaseError.INVALID_TOKENS -> {
                // While detached, the invalid-tokens error is dropped rather than deferred.
                val context = context ?: return
                InvalidTokensHelper.getInstance().showInvalidTokensDialog(context) {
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
     * Joins all messages into one dialog, one per line; nothing appears while detached.
     */
    private fun onValidationErrorOccurred(errorMessages: List<String>) {
        context?.let { context ->
            Dialog(context)
                .setMessage(message = errorMessages.joinToString("\n"))
                .setPositiveButton(R.string.general_button_ok)
                .show()
        }
    }

    private fun onClearErrorOccurred(clearError: String) {
        showToast(message = clearError)
    }

    /**
     * Hiding works without a Context, but showing is skipped while detached.
     */
    private fun onLockedAccountDialogStateChanged(state: BaseViewModel.LockedAccountDialogState) {
        if (state.isVisible) {
            context?.let { context ->
                LockedAccountHelper.getInstance().showLockedAccountDialog(context, state.errorMessage) {
                    baseViewModel?.onLockedAccountLogOutClicked()
                }
            }
        } else {
            LockedAccountHelper.getInstance().dismissDialog()
        }
    }

    private fun onLockedAccountDialogLoadingChanged(loading: Boolean) {
        LockedAccountHelper.getInstance().setLoading(loading)
    }

    /**
     * Without a Context the login request is ignored.
     */
    private fun onShowLogin() {
        context?.let { startActivity(LoginActivity.getIntent(it)) }
    }
}
