/*
 * Runs the app's start screen: it builds a SplashViewModel from two helpers and a
 * skip-version-check flag, then turns the view model's LiveData streams into view changes, dialogs
 * and navigation. Button taps and dialog answers only call back into the view model, which decides
 * the next state. Two fields, the last message type and whether a coach background is present, are
 * shared inputs to updateConstraintSet. That method runs after either one changes, so the layout
 * always reflects the latest pair. Every navigation target except the browser and the store
 * finishes this activity.
 */
package be.meltemex.start2run.ui.onboarding.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.transition.TransitionManager
import be.meltemex.start2run.R
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.home.activity.HomeTabsActivity
import be.meltemex.start2run.ui.onboarding.viewmodel.SplashViewModel
import be.meltemex.start2run.utils.AudioFilesHelper
import be.meltemex.start2run.utils.ParseHelper
import be.meltemex.start2run.utils.SpanUtils
import be.meltemex.start2run.views.CircularProgressView
import be.meltemex.start2run.views.Dialog

/**
 * The start screen of the application. The logo and a progress indicator are displayed here, together with
 * the terms and conditions dialog when they still have to be accepted.
 *
 * Depending on the state, an update, migration or coach error message is displayed with the matching
 * button. Afterwards the user is sent to the onboarding or the home screen.
 */
class SplashActivity : BaseActivity() {

    private lateinit var viewModel: SplashViewModel
    /**
     * Null until the first message type arrives. Null does not count as None, so
     * updateConstraintSet picks the themed layout if a background arrives first.
     */
    private var messageType: SplashViewModel.MessageType? = null
    /**
     * Written only by onBackgroundChanged and read by updateConstraintSet.
     */
    private var isCoachThemeVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // ViewModel
        val parseHelper = ParseHelper(applicationContext)
        val audioFilesHelper = AudioFilesHelper(applicationContext)
        // Falls back to false when the extra is missing, for example when the intent was not built
        // through getIntent.
        val skipVersionCheck = intent.getBooleanExtra(EXTRA_SKIP_VERSION_CHECK, false)
        val factory = SplashViewModel.Factory(parseHelper, audioFilesHelper, skipVersionCheck)
        // The provider returns the existing view model for this activity after a configuration
        // change, so the factory and its flag only matter on the first creation.
        viewModel = ViewModelProvider(this, factory).get(SplashViewModel::class.java)
        onViewModelReady(viewModel)

        // Observers
        viewModel.loadingLiveData.observe(this, ::onLoadingChanged)
        // All observers use this activity as lifecycle owner, so callbacks run only while it is
        // active. On re-activation each one receives the latest value again.
        viewModel.fullScreenLoadingLiveData.observe(this, ::onFullScreenLoadingChanged)
        viewModel.errorLiveData.observe(this, ::onErrorOccurred)
        // The emitted value is ignored, and each emission opens a new dialog.
        viewModel.showTermsAndConditionsLiveData.observe(this, { onShowTermsAndConditions() })
        viewModel.showTermsAndConditionsLogoutLiveData.observe(this, { onShowTermsAndConditionsLogout() })
        viewModel.messageTypeLiveData.observe(this, ::onMessageTypeChanged)
        viewModel.backgroundLiveData.observe(this, ::onBackgroundChanged)
        viewModel.canRetryCoachLiveData.observe(this, ::onCanRetryCoachChanged)
        viewModel.navigationLiveData.observe(this, ::onNavigationRequested)

        // Listeners
        findViewById<Button>(R.id.buttonUpdate).setOnClickListener { viewModel.onUpdateButtonClicked() }
        // These handlers only forward the tap. Whether a button can be used is controlled by
        // onMessageTypeChanged and onCanRetryCoachChanged.
        findViewById<Button>(R.id.buttonStart).setOnClickListener { viewModel.onStartClicked() }
        findViewById<Button>(R.id.buttonRetryCoach).setOnClickListener { viewModel.onRetryCoachClicked() }
    }

    // region LISTENERS ------------------------------------------------------------------------------------------------

    private fun onLoadingChanged(isLoading: Boolean) {
        // GONE also removes the indicator from layout, not just from sight.
        findViewById<CircularProgressView>(R.id.progressViewUpdate).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun onFullScreenLoadingChanged(isLoading: Boolean) {
        findViewById<View>(R.id.viewLoading).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * LOGIN is the only error handled. Both dialog buttons hand the choice back to the view model,
     * which decides whether to retry or skip the migration.
     */
    private fun onErrorOccurred(error: SplashViewModel.Error) {
        when (error) {
            SplashViewModel.Error.LOGIN -> {
                Dialog(this)
                    .setMessage(R.string.migration_errorLogin)
                    .setPositiveButton(R.string.general_button_retry) { viewModel.onRetryMigrationClicked() }
                    .setNegativeButton(R.string.migration_errorLoginSkip) { viewModel.onSkipMigrationClicked() }
                    .show()
            }
        }
    }

    private fun onShowTermsAndConditions() {
        // Builds the message from the string resource and passes each link tap to the view model
        // together with the value it reports.
        val message = SpanUtils.handleLinks(this, R.string.register_gdpr_message_android) { viewModel.onLinkClicked(it) }
        // Agree and disagree both go to the view model, which emits the next state.
        Dialog(this)
            .setMessage(message = message)
            .enableLinksInMessage()
            .setPositiveButton(R.string.register_gdpr_agree) { viewModel.onTermsAndConditionsAccepted() }
            .setNegativeButton(R.string.register_gdpr_disagree) { viewModel.onTermsAndConditionsDeclined() }
            .setCancelable(false)
            .show()
    }

    /**
     * Shown separately from the first terms dialog. Its buttons let the user either retry the
     * terms step or log out through the view model.
     */
    private fun onShowTermsAndConditionsLogout() {
        Dialog(this)
            .setMessage(R.string.login_error_conditionsMessage)
            .setPositiveButton(R.string.login_error_conditionsRetry) { viewModel.onRetryTermsAndConditionsClicked() }
            .setNegativeButton(R.string.login_error_conditionsLogOut) { viewModel.onLogOutClicked() }
            .setCancelable(false)
            .show()
    }

    private fun onMessageTypeChanged(messageType: SplashViewModel.MessageType) {
        // Kept so that updateConstraintSet can read the message type when a later background
        // change calls it.
        this.messageType = messageType

        // Only MigrationComplete shows the start button and only Update shows the update button.
        // Every other type hides both.
        val isStartButtonVisible = messageType is SplashViewModel.MessageType.MigrationComplete
        val isUpdateButtonVisible = messageType is SplashViewModel.MessageType.Update

        // Layout
        findViewById<ConstraintLayout>(R.id.layoutMessage).visibility = if (messageType !is SplashViewModel.MessageType.None) View.VISIBLE else View.GONE

        // Buttons
        findViewById<Button>(R.id.buttonUpdate).visibility = if (isUpdateButtonVisible) View.VISIBLE else View.INVISIBLE
        // Visibility and enabled state are set from the same flag so they never disagree.
        findViewById<Button>(R.id.buttonUpdate).isEnabled = isUpdateButtonVisible
        findViewById<Button>(R.id.buttonStart).visibility = if (isStartButtonVisible) View.VISIBLE else View.INVISIBLE
        findViewById<Button>(R.id.buttonStart).isEnabled = isStartButtonVisible

        // Texts
        when (messageType) {
            is SplashViewModel.MessageType.None -> {
                // The texts are cleared even though the message layout is GONE for None, so old
                // text cannot reappear later.
                findViewById<TextView>(R.id.textViewMessageTitle).text = ""
                findViewById<TextView>(R.id.textViewMessageDescription).text = ""
            }

            is SplashViewModel.MessageType.Update -> {
                findViewById<TextView>(R.id.textViewMessageTitle).text = messageType.title
                findViewById<TextView>(R.id.textViewMessageDescription).text = messageType.message
            }

            is SplashViewModel.MessageType.Migration -> {
                // An empty userName gives a blank title instead of formatting the template with an
                // empty name.
                findViewById<TextView>(R.id.textViewMessageTitle).text = if (messageType.userName.isNotEmpty()) {
                    getString(R.string.migration_progressTitle, messageType.userName)
                } else {
                    ""
                }
                // The description template is filled with the app name resource.
                findViewById<TextView>(R.id.textViewMessageDescription).text = getString(R.string.migration_progressDescription, getString(R.string.app_name))
            }

            is SplashViewModel.MessageType.MigrationComplete -> {
                findViewById<TextView>(R.id.textViewMessageTitle).text = getString(R.string.migration_completedTitle)
                findViewById<TextView>(R.id.textViewMessageDescription).text = getString(R.string.migration_completedDescription)
            }

            is SplashViewModel.MessageType.CoachError -> {
                findViewById<TextView>(R.id.textViewMessageTitle).text = getString(R.string.general_error_title)
                findViewById<TextView>(R.id.textViewMessageDescription).text = getString(R.string.splash_error_coach)
            }
        }

        // Runs after messageType is stored so the theme is computed from the new type.
        updateConstraintSet()
    }

    /**
     * A null assetUrl turns the coach theme off, and it is still passed on to ImageLoader.
     */
    private fun onBackgroundChanged(assetUrl: String?) {
        // The coach theme is shown whenever a background is available
        isCoachThemeVisible = assetUrl != null

        // Set background
        ImageLoader.loadImage(findViewById(R.id.imageViewBackground), assetUrl)

        // The theme is recomputed here as well because isCoachThemeVisible is the other input it
        // depends on.
        updateConstraintSet()
    }

    private fun onCanRetryCoachChanged(canRetry: Boolean) {
        // INVISIBLE keeps the button's space, so hiding it does not shift the layout.
        findViewById<Button>(R.id.buttonRetryCoach).apply {
            visibility = if (canRetry) View.VISIBLE else View.INVISIBLE
            isEnabled = canRetry
        }
    }

    /**
     * Onboarding and Home replace this screen with finish(), so going back does not return to the
     * splash.
     */
    private fun onNavigationRequested(navigation: SplashViewModel.Navigation) {
        when (navigation) {
            is SplashViewModel.Navigation.Onboarding -> {
                val intent = OnboardingActivity.getIntent(this)
                startActivity(intent)
                finish()
            }
            is SplashViewModel.Navigation.Home -> {
                val intent = HomeTabsActivity.getIntent(this)
                startActivity(intent)
                finish()
            }
            is SplashViewModel.Navigation.SubscriptionAndHome -> {
                // Home is started before Subscription, so Subscription sits on top and closing it
                // leaves Home underneath.
                val homeIntent = HomeTabsActivity.getIntent(this)
                startActivity(homeIntent)
                val intent = SubscriptionActivity.getIntent(this, welcomeMode = true)
                startActivity(intent)
                finish()
            }
            is SplashViewModel.Navigation.Browser -> {
                // If no app can open the URL, the exception is swallowed and the splash stays on
                // screen.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(navigation.url))
                    startActivity(intent)
                } catch (ignored: ActivityNotFoundException) { }
            }
            is SplashViewModel.Navigation.Store -> {
                // Tries the market scheme first and falls back to the web store page when no app
                // handles it.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // The fallback call has no handler of its own.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                    startActivity(intent)
                }
            }
        }
    }

    // endregion

    // region VISIBILITY -----------------------------------------------------------------------------------------------

    /**
     * The default theme is used when there is no message and no coach background; in all other cases the
     * themed layout is shown. The switch between both layouts is animated.
     */
    private fun updateConstraintSet() {
        // Examples: None with no background gives the default theme. Update with no background, or
        // None with a background, gives the themed layout. A null messageType always gives the
        // themed layout.
        val isDefaultTheme = (messageType is SplashViewModel.MessageType.None) && !isCoachThemeVisible

        // Change progress bar
        findViewById<CircularProgressView>(R.id.progressViewUpdate)
            .setProgressColor(if (isDefaultTheme) R.color.button_progress_dark else R.color.button_progress)

        // Title color
        findViewById<TextView>(R.id.textViewTitle)
            .setTextColor(ContextCompat.getColor(this, if (isDefaultTheme) R.color.text_black else R.color.text_white))

        // Clone constraints
        val constraintSet = ConstraintSet()
        // Cloning copies the current constraints, so only the changes below differ from what is on
        // screen.
        constraintSet.clone(findViewById<ConstraintLayout>(R.id.layoutRoot))

        // Change visibility
        constraintSet.setVisibility(findViewById<Group>(R.id.groupTheming).id, if (isDefaultTheme) View.GONE else View.VISIBLE)

        // Set constraints accordingly
        if (isDefaultTheme) {
            // In the default theme the logo's top margin is zero, and logo and title are chained
            // bottom-to-top down to the parent's bottom.
            constraintSet.setMargin(findViewById<ImageView>(R.id.imageViewLogo).id, ConstraintSet.TOP, 0)
            constraintSet.connect(findViewById<ImageView>(R.id.imageViewLogo).id, ConstraintSet.BOTTOM, findViewById<TextView>(R.id.textViewTitle).id, ConstraintSet.TOP)
            constraintSet.connect(findViewById<TextView>(R.id.textViewTitle).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        } else {
            // In the themed layout the logo gets an extra-large top margin. Both bottom links are
            // cleared, so logo and title no longer stretch toward the bottom.
            constraintSet.setMargin(findViewById<ImageView>(R.id.imageViewLogo).id, ConstraintSet.TOP, resources.getDimensionPixelSize(R.dimen.spacing_xlarge))
            constraintSet.clear(findViewById<ImageView>(R.id.imageViewLogo).id, ConstraintSet.BOTTOM)
            constraintSet.clear(findViewById<TextView>(R.id.textViewTitle).id, ConstraintSet.BOTTOM)
        }

        // Apply constraints with transition
        TransitionManager.beginDelayedTransition(findViewById<ViewGroup>(R.id.layoutRoot))
        // beginDelayedTransition must come before applyTo so the constraint and visibility changes
        // are animated instead of jumping.
        constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.layoutRoot))
    }

    // endregion

    // region STATIC ---------------------------------------------------------------------------------------------------

    companion object {

        /**
         * The same key is used to write the flag in getIntent and read it in onCreate.
         */
        private const val EXTRA_SKIP_VERSION_CHECK = "skipVersionCheck"

        /**
         * Leaving skipVersionCheck out writes false explicitly, which matches the default in
         * onCreate.
         */
        fun getIntent(context: Context, skipVersionCheck: Boolean = false) = Intent(context, SplashActivity::class.java).apply {
            putExtra(EXTRA_SKIP_VERSION_CHECK, skipVersionCheck)
        }

    }

    // endregion

}
