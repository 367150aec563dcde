/*
 * Lets the user ask for a password reset link by email. Typed text streams into
 * ForgotPasswordViewModel and the Cancel and Send buttons forward to it. The view model then
 * drives the loading overlay, error toasts, the success dialog and closing the screen. The email
 * field gets focus as soon as the screen is built.
 */
package be.meltemex.start2run.ui.onboarding.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.R
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.onboarding.viewmodel.ForgotPasswordViewModel
import be.meltemex.start2run.views.Dialog

import kotlinx.android.synthetic.main.activity_forgot_password.*

/**
 * Shows the screen where a user can enter his email address to receive a link to reset his
 * password.
 */
class ForgotPasswordActivity : BaseActivity() {

    companion object {
        fun getIntent(context: Context) = Intent(context, ForgotPasswordActivity::class.java)
    }

    //region === Variables ===

    private lateinit var viewModel: ForgotPasswordViewModel

    //endregion

    //region === Lifecycle methods ===

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_forgot_password)

        viewModel = ViewModelProvider(this, ForgotPasswordViewModel.Factory())
                .get(ForgotPasswordViewModel::class.java)
        onViewModelReady(viewModel)
        viewModel.closeScreenLiveData.observe(this) { onCloseScreen() }
        viewModel.errorLiveData.observe(this) { onErrorOccurred(it) }
        viewModel.loadingLiveData.observe(this, ::onLoadingChanged)
        viewModel.showSendLinkSuccessLiveData.observe(this) { onShowSendLinkSuccess() }
        viewModel.subtitleVisibleLiveData.observe(this, ::onSubtitleVisibilityChanged)

        buttonCancel.setOnClickListener { viewModel.onCancelClicked() }
        buttonSend.setOnClickListener { viewModel.onSendClicked() }

        // ** Listen for input **
        val disposable = editTextEmail.createTextChangedListener().map { "$it" }
                .subscribe { viewModel.onEmailInputChanged(it) }
        // The string template turns each emitted CharSequence into a String before
        // onEmailInputChanged, and the subscription is handed to addDisposable instead of being
        // kept in a field.
        addDisposable(disposable)

        editTextEmail.requestFocus()
    }

    //endregion

    //region === Private methods ===

    private fun onCloseScreen() {
        finish()
    }

    private fun onErrorOccurred(error: ForgotPasswordViewModel.Error) {
        // The keyboard is hidden for every error, including values that show no toast.
        dismissKeyboard()
        // Only INVALID_EMAIL and SEND_LINK show a toast, and any other error value is ignored.
        when (error) {
            ForgotPasswordViewModel.Error.INVALID_EMAIL ->
                showToast(R.string.recoverPassword_error_invalidEmail)
            ForgotPasswordViewModel.Error.SEND_LINK ->
                showToast(R.string.recoverPassword_error_sendLink)
            else -> {
            }
        }
    }

    private fun onLoadingChanged(loading: Boolean) {
        viewLoading.visibility = if (loading) View.VISIBLE else View.GONE
        // The keyboard is hidden only when loading starts; it is not shown again when loading
        // ends.
        if (loading) dismissKeyboard()
    }

    private fun onShowSendLinkSuccess() {
        // The dialog cannot be cancelled, so the OK button is the only way out, and it reports the
        // confirmation through onSendLinkSuccessConfirmed.
        Dialog(this)
                .setMessage(R.string.recoverPassword_success_message)
                .setPositiveButton(R.string.general_button_ok) { viewModel.onSendLinkSuccessConfirmed() }
                .setCancelable(false)
                .show()
    }

    private fun onSubtitleVisibilityChanged(isVisible: Boolean) {
        textViewSubtitle.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    //endregion
}
