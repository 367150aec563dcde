/*
 * Runs the registration screen: it builds a RegisterViewModel, observes its LiveData streams, and
 * turns each emission into a toast, a dialog, a visibility change or a new activity. User actions
 * flow the other way, with button clicks and every text change in the five input fields forwarded
 * to matching view model handlers. The view model must be assigned before observers and listeners
 * are attached, since every callback reads it.
 */
package be.meltemex.start2run.ui.onboarding.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.home.activity.HomeTabsActivity
import be.meltemex.start2run.ui.onboarding.viewmodel.RegisterViewModel
import be.meltemex.start2run.ui.onboarding.viewmodel.RegisterViewModel.Error
import be.meltemex.start2run.utils.SpanUtils
import be.meltemex.start2run.views.Dialog
import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : BaseActivity() {

    // Callers obtain the launch intent here instead of naming this class directly.
    companion object {

        fun getIntent(context: Context) = Intent(context, RegisterActivity::class.java)
    }

    // Assigned in onCreate before anything reads it; touching it earlier would throw
    // UninitializedPropertyAccessException.
    private lateinit var viewModel: RegisterViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register)
        // set up viewModel
        val factory = RegisterViewModel.Factory()
        // Passing the activity as owner makes ViewModelProvider return the same instance after a
        // configuration change, so typed input and pending state survive rotation.
        viewModel = ViewModelProvider(this, factory).get(RegisterViewModel::class.java)
        onViewModelReady(viewModel)
        // set up observers
        viewModel.closeScreenLiveData.observe(this, Observer { onCloseScreen() })
        // Observers are bound to this activity's lifecycle, so emissions are delivered only while
        // it is at least started.
        viewModel.errorLiveData.observe(this, Observer { onErrorOccurred(it) })
        viewModel.loadingLiveData.observe(this, Observer { onLoadingChanged(it) })
        viewModel.showTermsAndConditionsLiveData.observe(this, Observer { onShowTermsAndConditions() })
        viewModel.showWebViewLiveData.observe(this, Observer { onShowWebView(it) })
        viewModel.navigationLiveData.observe(this, Observer { onNavigationChanged(it) })
        viewModel.showHomeLiveData.observe(this, Observer { onShowHome() })
        viewModel.showSubscriptionLiveData.observe(this, Observer { onShowSubscription() })
        viewModel.subtitleVisibleLiveData.observe(this, Observer { onSubtitleVisibleChanged(it) })
        // Runs last because the click and text listeners call into viewModel.
        setupUi()
    }

    // Each text field's changes are mapped to a plain String and passed to the view model, which
    // receives every edit; the subscriptions are handed to addDisposable.
    private fun setupUi() {
        // register button
        buttonRegister.setOnClickListener { viewModel.onRegisterClicked() }
        // cancel button
        buttonCancel.setOnClickListener { viewModel.onCancelClicked() }
        // firstname input
        addDisposable(editTextFirstname.createTextChangedListener().map { it.toString() }.subscribe(viewModel::onFirstNameInputChanged))
        // lastname input
        addDisposable(editTextLastname.createTextChangedListener().map { it.toString() }.subscribe(
            viewModel::onLastNameInputChanged
        ))
        // email input
        addDisposable(editTextEmail.createTextChangedListener().map { it.toString() }.subscribe(viewModel::onEmailInputChanged))
        // password input
        addDisposable(editTextPassword.createTextChangedListener().map { it.toString() }.subscribe(
            viewModel::onPasswordInputChanged
        ))
        // repeat password input
        addDisposable(editTextRepeatPassword.createTextChangedListener().map { it.toString() }.subscribe(
            viewModel::onRepeatPasswordInputChanged
        ))
    }

    private fun onSubtitleVisibleChanged(visible: Boolean) {
        textViewSubtitle.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun onCloseScreen() {
        finish()
    }

    // The keyboard is dismissed first so the message is not hidden behind it; the three validation
    // errors become toasts, LOGIN opens a blocking dialog, and any other value shows nothing.
    private fun onErrorOccurred(error: Error) {
        dismissKeyboard()
        when (error) {
            Error.INVALID_EMAIL -> showToast(R.string.register_error_invalidEmail)
            Error.EMPTY_INPUT -> showToast(R.string.register_error_emptyInput)
            Error.PASSWORDS_DONT_MATCH -> showToast(R.string.register_error_passwordsDontMatch)
            Error.LOGIN -> showLoginErrorDialog()
            else -> {
            }
        }
    }

    // Any loading state also dismisses the keyboard so the overlay is not covered.
    private fun onLoadingChanged(loading: Boolean) {
        viewLoading.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            dismissKeyboard()
        }
    }

    // The dialog cannot be cancelled, so the user must agree or disagree; links in the message are
    // routed to viewModel.onLinkClicked rather than opened here.
    private fun onShowTermsAndConditions() {
        Dialog(this)
            .setMessage(message = SpanUtils.handleLinks(this, R.string.register_gdpr_message_android, viewModel::onLinkClicked))
            .enableLinksInMessage()
            .setPositiveButton(R.string.register_gdpr_agree) { viewModel.onTermsAndConditionsAccepted() }
            .setNegativeButton(R.string.register_gdpr_disagree) { viewModel.onTermsAndConditionsDeclined() }
            .setCancelable(false)
            .show()
    }

    // If no installed app can handle the ACTION_VIEW intent, the exception is swallowed and
    // nothing is shown.
    private fun onShowWebView(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (exception: ActivityNotFoundException) {
            // browser app not present
        }
    }

    // This screen is not finished here; closing happens only through closeScreenLiveData.
    private fun onShowHome() {
        startActivity(HomeTabsActivity.getIntent(this))
    }

    private fun onShowSubscription() {
        // welcomeMode is true here as in the login flow.
        startActivity(SubscriptionActivity.getIntent(this, welcomeMode = true))
    }

    // Only the CompleteProfile destination is handled in this when.
    private fun onNavigationChanged(navigation: RegisterViewModel.Navigation) {
        when (navigation) {
            is RegisterViewModel.Navigation.CompleteProfile -> {
                startActivity(CompleteProfileActivity.getIntent(this))
            }
        }
    }

    // The dialog cannot be dismissed, so OK is the only way out, and it reports back through
    // onLoginErrorConfirmed.
    private fun showLoginErrorDialog() {
        Dialog(this)
            .setMessage(R.string.register_error_login)
            .setPositiveButton(R.string.general_button_ok) { viewModel.onLoginErrorConfirmed() }
            .setCancelable(false)
            .show()
    }

    // Replaces the base activity's general error with a registration-specific toast.
    override fun showGeneralError() {
        showToast(R.string.register_error_register)
    }
}
