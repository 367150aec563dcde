/*
 * Shows the settings list, sends every row tap and the email switch to SettingsListViewModel, and
 * applies what the view model publishes through LiveData: the loading overlay, closing, email
 * switch state, app version text, navigation requests and confirmation messages. Most sub-setting
 * screens are started for a result under REQUEST_SUB_SETTING. When one of them returns a "close"
 * extra set to true, onActivityResult finishes this screen too, so closing a child can close the
 * whole settings flow.
 */
package be.meltemex.start2run.ui.settings.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.heartrate.activity.HeartRateMonitorsActivity
import be.meltemex.start2run.ui.onboarding.activity.OnboardingActivity
import be.meltemex.start2run.ui.onboarding.activity.SubscriptionActivity
import be.meltemex.start2run.ui.settings.viewmodel.SettingsListViewModel
import be.meltemex.start2run.ui.trainings.activity.TrainingSettingsActivity
import be.meltemex.start2run.views.Dialog
import com.google.android.material.switchmaterial.SwitchMaterial

class SettingsListActivity : BaseActivity() {

    companion object {
        /**
         * Request code shared by every sub-setting screen started for a result; onActivityResult
         * matches only this value and hands any other code to the base class.
         */
        private const val REQUEST_SUB_SETTING = 1

        /**
         * Builds a plain launch intent with no extras.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, SettingsListActivity::class.java)
        }
    }

    private lateinit var viewModel: SettingsListViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_list)

        val factory = SettingsListViewModel.Factory()
        // ViewModelProvider scoped to this activity returns the same view model across
        // configuration changes, so state survives a rotation.
        viewModel = ViewModelProvider(this, factory).get(SettingsListViewModel::class.java)
        onViewModelReady(viewModel)

        // Observers are bound to this activity's lifecycle, so the handlers below run only while
        // it is active and are removed when it is destroyed.
        viewModel.loadingLiveData.observe(this) { onLoadingChanged(it) }
        viewModel.closeScreenLiveData.observe(this) { onCloseScreen() }
        viewModel.emailCheckedLiveData.observe(this) { onEmailCheckedChanged(it) }
        viewModel.appVersionLiveData.observe(this) { onAppVersionChanged(it) }
        viewModel.navigationLiveData.observe(this) { onNavigationRequested(it) }
        viewModel.messageLiveData.observe(this) { onMessageChanged(it) }

        findViewById<ImageButton>(R.id.buttonClose)
            .setOnClickListener { viewModel.onCloseClicked() }
        findViewById<TextView>(R.id.textViewProfile)
            .setOnClickListener { viewModel.onProfileClicked() }
        findViewById<TextView>(R.id.textViewHeartRateZones)
            .setOnClickListener { viewModel.onHeartRateClicked() }
        findViewById<TextView>(R.id.textViewHeartRateMonitors)
            .setOnClickListener { viewModel.onHeartRateMonitorsClicked() }
        findViewById<TextView>(R.id.textViewSpeedSettings)
            .setOnClickListener { viewModel.onSpeedSettingsClicked() }
        findViewById<TextView>(R.id.textViewTraining)
            .setOnClickListener { viewModel.onTrainingClicked() }
        findViewById<TextView>(R.id.textViewCoach)
            .setOnClickListener { viewModel.onCoachClicked() }
        findViewById<TextView>(R.id.textViewAudio)
            .setOnClickListener { viewModel.onAudioClicked() }
        findViewById<TextView>(R.id.textViewSubscriptions)
            .setOnClickListener { viewModel.onSubscriptionsClicked() }
        findViewById<TextView>(R.id.textViewIntegrations)
            .setOnClickListener { viewModel.onIntegrationsClicked() }
        // CompoundButton also calls this listener when onEmailCheckedChanged sets isChecked in
        // code and the state changes, so the view model receives onEmailSwitched with the value it
        // just published.
        findViewById<SwitchMaterial>(R.id.switchEmail)
            .setOnCheckedChangeListener { _, isChecked -> viewModel.onEmailSwitched(isChecked) }
        findViewById<TextView>(R.id.textViewTerms)
            .setOnClickListener { viewModel.onTermsClicked() }
        findViewById<TextView>(R.id.textViewPrivacy)
            .setOnClickListener { viewModel.onPrivacyClicked() }
        findViewById<TextView>(R.id.textViewLogOut)
            .setOnClickListener { viewModel.onLogOutClicked() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SUB_SETTING) {
            // A sub-setting screen may ask to close this screen as well
            if (data?.getBooleanExtra("close", false) == true)
                // The result code is ignored; only the extra decides. Missing data or an absent
                // extra reads as false, so this screen stays open.
                finish()
        } else {
            // Results for any other request code are left to the base class.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun onLoadingChanged(isLoading: Boolean) {
        // GONE rather than INVISIBLE removes the overlay from layout when loading ends.
        findViewById<View>(R.id.viewLoading).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun onCloseScreen() {
        finish()
    }

    private fun onEmailCheckedChanged(checked: Boolean) {
        findViewById<SwitchMaterial>(R.id.switchEmail).isChecked = checked
    }

    private fun onAppVersionChanged(version: SettingsListViewModel.AppVersion) {
        // The format string takes the version name first and the version code second, so a version
        // named "2.1" with code 45 fills both placeholders in that order.
        findViewById<TextView>(R.id.textViewAppVersion).text = getString(R.string.settings_appVersion, version.versionName, version.versionCode)
    }

    private fun onNavigationRequested(navigation: SettingsListViewModel.Navigation) {
        // Subscriptions and Onboarding are started without a result, so a "close" extra from them
        // never reaches onActivityResult. A WebView request opens the URL in any app that handles
        // ACTION_VIEW; if no such app exists, the exception is caught and nothing is shown.
        when (navigation) {
            is SettingsListViewModel.Navigation.Profile -> startActivityForResult(EditProfileActivity.getIntent(this, true), REQUEST_SUB_SETTING)
            is SettingsListViewModel.Navigation.HeartRate -> startActivityForResult(HeartRateActivity.getIntent(this, true), REQUEST_SUB_SETTING)
            is SettingsListViewModel.Navigation.HeartRateMonitors -> startActivityForResult(HeartRateMonitorsActivity.getIntent(this, true), REQUEST_SUB_SETTING)
            is SettingsListViewModel.Navigation.SpeedSettings -> startActivityForResult(SpeedSettingsActivity.getIntent(this, true), REQUEST_SUB_SETTING)
            is SettingsListViewModel.Navigation.TrainingSettings -> startActivityForResult(TrainingSettingsActivity.getIntent(this, navigation.trainingId, navigation.schemeId, true), REQUEST_SUB_SETTING)
            is SettingsListViewModel.Navigation.Coach -> startActivityForResult(SelectCoachActivity.getIntent(this, true), REQUEST_SUB_SETTING)
            is SettingsListViewModel.Navigation.Audio -> startActivityForResult(AudioSettingsActivity.getIntent(this, true), REQUEST_SUB_SETTING)
            is SettingsListViewModel.Navigation.Subscriptions -> startActivity(SubscriptionActivity.getIntent(this, true))
            is SettingsListViewModel.Navigation.Integrations -> startActivityForResult(IntegrationsActivity.getIntent(this, true), REQUEST_SUB_SETTING)
            is SettingsListViewModel.Navigation.WebView -> try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(navigation.url))) } catch (e: ActivityNotFoundException) {}
            is SettingsListViewModel.Navigation.Onboarding -> startActivity(OnboardingActivity.getIntent(this, true))
        }
    }

    private fun onMessageChanged(message: SettingsListViewModel.Message) {
        // Message currently has a single handled case, the logout confirmation.
        when (message) {
            is SettingsListViewModel.Message.LogOutConfirmation -> {
                // The dialog calls onLogoutConfirmed only from the positive button. The cancel
                // button is given no action, so cancelling sends nothing to the view model.
                Dialog(this)
                    .setMessage(R.string.logout_areYouSure_alert)
                    .setPositiveButton(R.string.general_logout) {
                        viewModel.onLogoutConfirmed()
                    }
                    .setNegativeButton(R.string.general_button_cancel)
                    .show()
            }
        }
    }
}
