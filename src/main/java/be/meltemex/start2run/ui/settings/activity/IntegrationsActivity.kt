/*
 * Shows the integrations settings screen, currently a Strava connect/disconnect row plus
 * subscription info, and routes all logic through IntegrationsViewModel. The view model is built
 * from the launching intent's data URI and an "opened from other setting" flag. The activity then
 * observes the view model's LiveData to toggle views, show dialogs, open URLs, launch the
 * subscription screen or finish itself. Clicks, dialog confirmations and Strava redirects arriving
 * through onNewIntent are passed back to the view model, so the activity keeps no screen state of
 * its own.
 */
package be.meltemex.start2run.ui.settings.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.R
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.onboarding.activity.SubscriptionActivity
import be.meltemex.start2run.ui.settings.viewmodel.IntegrationsViewModel
import be.meltemex.start2run.views.Dialog

class IntegrationsActivity : BaseActivity() {

    private lateinit var viewModel: IntegrationsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_integrations)

        val uri = intent.data
        val openedFromOtherSetting = intent.getBooleanExtra(EXTRA_OPENED_FROM_OTHER_SETTING, false)
        // The data URI is null on an ordinary launch, and the flag is false when the extra is
        // missing, as with a plain intent.
        val integrationsViewModelFactory = IntegrationsViewModel.Factory(uri, openedFromOtherSetting)
        viewModel = ViewModelProvider(this, integrationsViewModelFactory)
            .get(IntegrationsViewModel::class.java)
        onViewModelReady(viewModel)

        // Each observer uses this activity as its lifecycle owner, so callbacks run only while it
        // is at least started and are removed when it is destroyed.
        viewModel.run {
            loadingLiveData.observe(this@IntegrationsActivity, ::onLoadingChanged)
            closeScreenLiveData.observe(this@IntegrationsActivity) { onCloseScreen() }
            closeFlowLiveData.observe(this@IntegrationsActivity) { onCloseFlow() }
            backButtonVisibleLiveData.observe(this@IntegrationsActivity, ::onBackButtonVisibleChanged)
            integrationStravaConnectedLiveData.observe(this@IntegrationsActivity, ::onIntregrationStravaConnectedChanged)
            showWebViewLiveData.observe(this@IntegrationsActivity, ::onShowWebView)
            errorLiveData.observe(this@IntegrationsActivity, ::onErrorOccurred)
            showSubscriptionLiveData.observe(this@IntegrationsActivity) { onShowSubscription() }
            messageLiveData.observe(this@IntegrationsActivity, ::onShowMessage)
            integrationsInfoVisibleLiveData.observe(this@IntegrationsActivity, ::onIntegrationsInfoVisibleChanged)
        }

        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { viewModel.onCloseClicked() }
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { viewModel.onBackClicked() }
        findViewById<ConstraintLayout>(R.id.layoutIntegrationStrava).setOnClickListener { viewModel.onIntegrationStravaClicked() }
        findViewById<Button>(R.id.buttonSubscribe).setOnClickListener { viewModel.onSubscribeClicked() }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Redirect back from the Strava authorization flow
        intent?.data?.let {
            viewModel.onReceivedStravaRedirect(it)
        }
    }

    private fun onLoadingChanged(isLoading: Boolean) {
        findViewById<View>(R.id.viewLoading).isVisible = isLoading
    }

    private fun onCloseScreen() {
        finish()
    }

    private fun onCloseFlow() {
        // Unlike onCloseScreen, which finishes without a result, this sets RESULT_CANCELED with a
        // "close" extra of true, so a caller that started this screen for a result can tell the
        // whole flow should end.
        setResult(Activity.RESULT_CANCELED, Intent().apply {
            putExtra("close", true)
        })
        finish()
    }

    private fun onBackButtonVisibleChanged(isVisible: Boolean) {
        findViewById<ImageButton>(R.id.buttonBack).isVisible = isVisible
    }

    private fun onIntregrationStravaConnectedChanged(isConnected: Boolean) {
        // A connected account shows the green check; otherwise the chevron marks the row as
        // tappable to connect.
        findViewById<ImageView>(R.id.imageViewStravaStatus).setImageResource(
            if (isConnected) R.drawable.ic_check_2_on_green else R.drawable.ic_chevron_right
        )
    }

    private fun onShowWebView(url: String) {
        // When no installed app can handle the URL, the exception is caught and nothing further
        // happens.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
        }
    }

    private fun onErrorOccurred(error: IntegrationsViewModel.Error) {
        // Error.STRAVA_PERMISSIONS is the only case handled, and it maps to a short toast.
        when (error) {
            IntegrationsViewModel.Error.STRAVA_PERMISSIONS -> showToast(R.string.settings_strava_errorMissingPermissions)
        }
    }

    private fun onShowSubscription() {
        startActivity(SubscriptionActivity.getIntent(this))
    }

    private fun onShowMessage(message: IntegrationsViewModel.Message) {
        // Both dialogs have a cancel button that makes no call to the view model. Only the
        // positive choice calls back: connect through an image button, disconnect through a button
        // with error styling.
        when (message) {
            is IntegrationsViewModel.Message.StravaConnect -> Dialog(this)
                .setMessage(R.string.settings_strava_connectionMessage)
                .setPositiveImage(R.drawable.ic_strava_button) { viewModel.onStravaConnectConfirmed() }
                .setNegativeButton(R.string.general_button_cancel)
                .show()
            is IntegrationsViewModel.Message.StravaDisconnect -> Dialog(this)
                .setMessage(R.string.settings_strava_warningDisconnect_message)
                .setPositiveButton(R.string.settings_strava_warningDisconnect_positive, errorStyle = true) { viewModel.onStravaDisconnectConfirmed() }
                .setNegativeButton(R.string.general_button_cancel)
                .show()
        }
    }

    private fun onIntegrationsInfoVisibleChanged(isVisible: Boolean) {
        // The info text and the subscribe button always share one visibility flag.
        findViewById<TextView>(R.id.textViewIntegrationsInfo).isVisible = isVisible
        findViewById<Button>(R.id.buttonSubscribe).isVisible = isVisible
    }

    companion object {

        /**
         * The same key is written by getIntent and read in onCreate.
         */
        private const val EXTRA_OPENED_FROM_OTHER_SETTING = "openedFromOtherSetting"

        /**
         * Omitting openedFromOtherSetting sends false, the same value onCreate falls back to when
         * the extra is absent.
         */
        fun getIntent(context: Context, openedFromOtherSetting: Boolean = false): Intent = Intent(context, IntegrationsActivity::class.java).apply {
            putExtra(EXTRA_OPENED_FROM_OTHER_SETTING, openedFromOtherSetting)
        }
    }
}
