/*
 * Runs the login screen by passing button taps and email and password edits to LoginViewModel,
 * then reacting to the LiveData streams it exposes. Those streams drive toasts, the loading
 * overlay, the terms dialog, an external browser, Facebook and Apple sign-in, and navigation to
 * other screens. The Facebook helper arrives through its own stream and is kept in a field, so
 * later Facebook login requests and activity results can reach it.
 */
package be.meltemex.start2run.ui.onboarding.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.R
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.home.activity.HomeTabsActivity
import be.meltemex.start2run.ui.onboarding.viewmodel.LoginViewModel
import be.meltemex.start2run.ui.onboarding.viewmodel.LoginViewModel.Error
import be.meltemex.start2run.ui.onboarding.viewmodel.LoginViewModel.Navigation
import be.meltemex.start2run.utils.AppleHelper
import be.meltemex.start2run.utils.FacebookHelper
import be.meltemex.start2run.utils.SpanUtils
import be.meltemex.start2run.views.Dialog
import be.meltemex.start2run.views.LabelEditText

import com.google.android.material.button.MaterialButton

class LoginActivity : BaseActivity() {

    private lateinit var viewModel: LoginViewModel

    /**
     * Stays null until facebookHelperLiveData emits. While it is null, a Facebook login request
     * does nothing and every activity result goes to the superclass.
     */
    private var facebookHelper: FacebookHelper? = null


    companion object {

        /**
         * Starting this intent clears the current task, so the login screen becomes its only
         * activity and Back cannot return to the screens that were open before.
         */
        fun getIntent(context: Context) = Intent(context, LoginActivity::class.java)
            .apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The factory builds the view model, and ViewModelProvider keeps that instance in this
        // activity's store, so the same state survives configuration changes.
        viewModel = ViewModelProvider(this, LoginViewModel.Factory())
            .get(LoginViewModel::class.java)
        // The base class gets the view model before any observer or click listener below is
        // registered.
        onViewModelReady(viewModel)

        // Each observer is bound to this activity's lifecycle, so a callback only runs while the
        // activity is at least started.
        viewModel.showForgotPasswordLiveData.observe(this) { onShowForgotPassword() }
        viewModel.errorLiveData.observe(this) { onErrorOccurred(it) }
        viewModel.loadingLiveData.observe(this) { onLoadingChanged(it) }
        viewModel.showTermsAndConditionsLiveData.observe(this) { onShowTermsAndConditions() }
        viewModel.showWebViewLiveData.observe(this) { onShowWebView(it) }
        viewModel.facebookHelperLiveData.observe(this) { onFacebookHelperChanged(it) }
        viewModel.showFacebookLoginLiveData.observe(this) { onShowFacebookLogin() }
        viewModel.showAppleLoginLiveData.observe(this) { onShowAppleLogin(it) }
        viewModel.navigationLiveData.observe(this) { onNavigationChanged(it) }
        viewModel.showHomeLiveData.observe(this) { onShowHome() }
        viewModel.showSubscriptionLiveData.observe(this) { onShowSubscription() }
        viewModel.subtitleVisibleLiveData.observe(this) { onSubtitleVisibleChanged(it) }

        findViewById<Button>(R.id.buttonLogIn)
            .setOnClickListener { viewModel.onLogInClicked() }
        findViewById<MaterialButton>(R.id.buttonFacebook)
            .setOnClickListener { viewModel.onLogInWithFacebookClicked() }
        findViewById<MaterialButton>(R.id.buttonApple)
            .setOnClickListener { viewModel.onLogInWithAppleClicked() }
        findViewById<Button>(R.id.buttonRegister)
            .setOnClickListener { viewModel.onRegisterClicked() }
        findViewById<Button>(R.id.buttonForgotPassword)
            .setOnClickListener { viewModel.onForgotPasswordClicked() }
        // Each text change is turned into a String before it reaches the view model. The
        // subscription is handed to addDisposable, so the base class holds it rather than this
        // activity.
        findViewById<LabelEditText>(R.id.editTextEmail)
            .createTextChangedListener()
            .map { it.toString() }
            .subscribe { viewModel.onEmailInputChanged(it) }
            .let { addDisposable(it) }
        findViewById<LabelEditText>(R.id.editTextPassword)
            .createTextChangedListener()
            .map { it.toString() }
            .subscribe { viewModel.onPasswordInputChanged(it) }
            .let { addDisposable(it) }
    }


    /**
     * The safe call makes the condition true when there is no helper or when onResult does not
     * return true. In either case the result goes to the superclass instead of being consumed
     * here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //Forward result to Facebook if we have a Facebook helper, otherwise, go to parent.
        if (facebookHelper?.onResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    override fun showGeneralError() {
        showToast(R.string.login_error_login)
    }


    private fun onSubtitleVisibleChanged(visible: Boolean) {
        findViewById<TextView>(R.id.textViewSubtitle)
            .visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun onShowForgotPassword() {
        startActivity(ForgotPasswordActivity.getIntent(this))
    }

    private fun onErrorOccurred(error: Error) {
        // The keyboard is hidden first, so every error below shows its toast with the keyboard
        // closed.
        dismissKeyboard()

        when (error) {
            Error.INVALID_EMAIL -> showToast(R.string.login_error_invalidEmail)
            Error.EMPTY_INPUT -> showToast(R.string.login_error_emptyInput)
            Error.FACEBOOK -> showToast(R.string.login_error_facebook)
            Error.APPLE -> showToast(R.string.login_error_apple)
        }
    }

    /**
     * The keyboard is dismissed only when loading starts. Hiding the overlay leaves the keyboard
     * as it is.
     */
    private fun onLoadingChanged(loading: Boolean) {
        findViewById<View>(R.id.viewLoading)
            .visibility = if (loading) View.VISIBLE else View.GONE

        if (loading) {
            dismissKeyboard()
        }
    }

    private fun onShowTermsAndConditions() {
        // SpanUtils builds the message with its links, and a tapped link is passed to the view
        // model rather than opened here.
        val message = SpanUtils.handleLinks(this, R.string.register_gdpr_message_android) {
            viewModel.onLinkClicked(it)
        }
        // The dialog cannot be cancelled, so it only closes through Agree or Disagree, and the
        // view model always gets one of those two answers.
        Dialog(this)
            .setMessage(message = message)
            .enableLinksInMessage()
            .setPositiveButton(R.string.register_gdpr_agree) {
                viewModel.onTermsAndConditionsAccepted()
            }
            .setNegativeButton(R.string.register_gdpr_disagree) {
                viewModel.onTermsAndConditionsDeclined()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * If no installed app can handle the ACTION_VIEW intent, the exception is swallowed and the
     * user sees nothing.
     */
    private fun onShowWebView(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (exception: ActivityNotFoundException) {
            //Do nothing
        }
    }

    private fun onFacebookHelperChanged(facebookHelper: FacebookHelper) {
        this.facebookHelper = facebookHelper
    }

    private fun onShowFacebookLogin() {
        facebookHelper?.logIn(this)
    }

    /**
     * Unlike the Facebook helper, the Apple helper comes with each event, so it does not need to
     * be stored between calls.
     */
    private fun onShowAppleLogin(appleHelper: AppleHelper) {
        appleHelper.logIn(this)
    }

    private fun onCoachNameVisibilityChanged(isVisible: Boolean) {
        findViewById<TextView>(R.id.textViewSubtitle)
            .visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun onShowHome() {
        startActivity(HomeTabsActivity.getIntent(this))
    }

    private fun onShowSubscription() {
        // welcomeMode is true because this subscription screen is opened from the login flow.
        startActivity(SubscriptionActivity.getIntent(this, welcomeMode = true))
    }

    private fun onNavigationChanged(navigation: Navigation) {
        // CompleteProfile and Registration open on top of this activity and leave it in the back
        // stack, so Back returns to the login screen.
        when (navigation) {
            is Navigation.CompleteProfile -> startActivity(CompleteProfileActivity.getIntent(this))
            is Navigation.Registration -> startActivity(RegisterActivity.getIntent(this))
            is Navigation.UserMigration -> {
                // Migration goes back through the splash screen without a version check, and this
                // activity finishes so it is not left in the back stack underneath.
                startActivity(SplashActivity.getIntent(this, skipVersionCheck = true))
                finish()
            }
        }
    }
}
