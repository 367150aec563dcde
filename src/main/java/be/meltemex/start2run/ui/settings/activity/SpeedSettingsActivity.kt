/*
 * Lets the user enter a treadmill speed for each intensity level, with a heart-rate zone view
 * beside each one, while a view model holds the values and decides navigation. The activity builds
 * the view model from a flag in the launching intent. It then observes the view model's live data
 * to fill the edit texts, heart-rate ranges, back-button visibility, errors and navigation. In the
 * other direction, typed speeds and button clicks are forwarded back to the view model. Each level
 * is mapped to exactly one edit text and one zone view by two lookup functions.
 */
package be.meltemex.start2run.ui.settings.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.R
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.settings.viewmodel.SpeedSettingsViewModel
import be.meltemex.start2run.utils.DecimalInputFilter
import be.meltemex.start2run.views.HeartRateZoneView

import com.jakewharton.rxbinding2.widget.RxTextView

class SpeedSettingsActivity : BaseActivity() {

    private lateinit var viewModel: SpeedSettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speed_settings)

        // When the extra is missing, the flag reads as false, the same as the default in
        // getIntent.
        val openedFromOtherSetting = intent.getBooleanExtra(EXTRA_OPENED_FROM_OTHER_SETTING, false)
        val factory = SpeedSettingsViewModel.Factory(openedFromOtherSetting)
        viewModel = ViewModelProvider(this, factory).get(SpeedSettingsViewModel::class.java)
        onViewModelReady(viewModel)

        viewModel.navigationLiveData.observe(this, this::onNavigationRequested)
        viewModel.errorLiveData.observe(this, this::onErrorOccurred)
        viewModel.backButtonVisibleLiveData.observe(this, this::onBackButtonVisibleChanged)
        // All seven levels get a speed stream but only five get a BPM stream, so the walking and
        // jogging zone views never receive a range from this screen.
        viewModel.speedWalkingLiveData.observe(this) { onSpeedChanged(it, IntensityLevel.WALKING) }
        viewModel.speedJoggingLiveData.observe(this) { onSpeedChanged(it, IntensityLevel.JOGGING) }
        viewModel.speedRecoveryLiveData.observe(this) { onSpeedChanged(it, IntensityLevel.RECOVERY) }
        viewModel.speedEnduranceLiveData.observe(this) { onSpeedChanged(it, IntensityLevel.ENDURANCE) }
        viewModel.speedIntensiveLiveData.observe(this) { onSpeedChanged(it, IntensityLevel.INTENSIVE) }
        viewModel.speedIntervalLiveData.observe(this) { onSpeedChanged(it, IntensityLevel.INTERVAL) }
        viewModel.speedResistanceLiveData.observe(this) { onSpeedChanged(it, IntensityLevel.RESISTANCE) }
        viewModel.recoveryBpmLiveData.observe(this) { onBpmChanged(it, IntensityLevel.RECOVERY) }
        viewModel.enduranceBpmLiveData.observe(this) { onBpmChanged(it, IntensityLevel.ENDURANCE) }
        viewModel.intensiveBpmLiveData.observe(this) { onBpmChanged(it, IntensityLevel.INTENSIVE) }
        viewModel.intervalBpmLiveData.observe(this) { onBpmChanged(it, IntensityLevel.INTERVAL) }
        viewModel.resistanceBpmLiveData.observe(this) { onBpmChanged(it, IntensityLevel.RESISTANCE) }
        viewModel.heartRateBpmStateLiveData.observe(this, this::onHeartRateBpmStateChanged)

        findViewById<TextView>(R.id.textViewHeader).text = getString(R.string.treadmillSettings_labelHeader, getString(R.string.general_speedUnit))
        //noinspection StringFormatInvalid
        findViewById<TextView>(R.id.textViewDescription).text = getString(R.string.treadmillSettings_labelDescription, getString(R.string.app_name), getString(R.string.treadmillSettings_labelDescription_website))
        // Runs initializeView for every level, so each edit text gets its input filter and its
        // text-change subscription.
        IntensityLevel.values().forEach(::initializeView)

        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { viewModel.onCloseClicked() }
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { viewModel.onBackClicked() }
        findViewById<Button>(R.id.buttonSave).setOnClickListener { viewModel.onSaveClicked() }
    }

    /**
     * The system back key goes through the same view-model call as the on-screen back button, so
     * both lead to the same navigation decision.
     */
    override fun onBackPressed() = viewModel.onBackClicked()

    private fun onNavigationRequested(navigation: SpeedSettingsViewModel.Navigation) {
        when (navigation) {
            is SpeedSettingsViewModel.Navigation.Close -> finish()
            is SpeedSettingsViewModel.Navigation.CloseFlow -> {
                // Closing the whole flow returns RESULT_CANCELED with a "close" extra set to true,
                // whereas a plain Close sets no result at all.
                val result = Intent().apply { putExtra("close", true) }
                setResult(Activity.RESULT_CANCELED, result)
                finish()
            }
        }
    }

    private fun onErrorOccurred(error: SpeedSettingsViewModel.Error) {
        when (error) {
            SpeedSettingsViewModel.Error.EMPTY_FIELDS -> showToast(R.string.treadmillSettings_errorIncomplete)
        }
    }

    private fun onBackButtonVisibleChanged(shown: Boolean) {
        // GONE rather than INVISIBLE, so the hidden button also gives up its layout space.
        findViewById<ImageButton>(R.id.buttonBack).visibility = if (shown) View.VISIBLE else View.GONE
    }

    private fun onSpeedChanged(speed: String, intensityLevel: IntensityLevel) {
        val editText = getEditText(intensityLevel)
        // Skips setText when the field already shows this value, which avoids resetting the cursor
        // while the user types and avoids echoing the same text back through the text-change
        // subscription.
        if (speed != editText.text.toString()) {
            editText.setText(speed)
        }
    }

    private fun onBpmChanged(bpm: Pair<Int, Int>, intensityLevel: IntensityLevel) {
        // The pair's first and second values are passed in that order as the two ends of the
        // zone's range.
        getHeartRateZoneView(intensityLevel).setHeartRateRange(bpm.first, bpm.second)
    }

    /**
     * A zone is shown only when the state is true and its level supports heart rate; with visible
     * = true, levels whose isHeartRateSupported is false stay hidden.
     */
    private fun onHeartRateBpmStateChanged(visible: Boolean) = IntensityLevel.values().forEach { intensityLevel ->
        getHeartRateZoneView(intensityLevel).setHeartRateVisible(visible && intensityLevel.isHeartRateSupported)
    }

    private fun initializeView(intensityLevel: IntensityLevel) {
        val editText = getEditText(intensityLevel)
        getHeartRateZoneView(intensityLevel).setIntensityLevel(intensityLevel)
        // Appends DecimalInputFilter to the filters already set on the field rather than replacing
        // them.
        editText.setFilters(editText.filters + DecimalInputFilter())

        // skipInitialValue drops the text present at subscription time, and distinctUntilChanged
        // drops repeated strings. Each remaining edit reaches the view model tagged with its
        // level. Because the error handler is empty, a stream error ends the subscription without
        // any report.
        addDisposable(RxTextView.textChanges(editText)
                .skipInitialValue()
                .map(CharSequence::toString)
                .distinctUntilChanged()
                .subscribe({ viewModel.onSpeedEntered(intensityLevel, it) }, { }))
    }

    /**
     * This when must cover every IntensityLevel, so adding a level stops compilation until an edit
     * text id is mapped here. The view is looked up again on every call.
     */
    private fun getEditText(intensityLevel: IntensityLevel): EditText = when (intensityLevel) {
        IntensityLevel.WALKING -> findViewById(R.id.editTextSpeedWalking)
        IntensityLevel.JOGGING -> findViewById(R.id.editTextSpeedJogging)
        IntensityLevel.RECOVERY -> findViewById(R.id.editTextSpeedRecovery)
        IntensityLevel.ENDURANCE -> findViewById(R.id.editTextSpeedEndurance)
        IntensityLevel.INTENSIVE -> findViewById(R.id.editTextSpeedIntensive)
        IntensityLevel.INTERVAL -> findViewById(R.id.editTextSpeedInterval)
        IntensityLevel.RESISTANCE -> findViewById(R.id.editTextSpeedResistance)
    }

    /**
     * Same exhaustive mapping as getEditText, but for the heart-rate zone views; every level,
     * including walking and jogging, needs a view id here.
     */
    private fun getHeartRateZoneView(intensityLevel: IntensityLevel): HeartRateZoneView = when (intensityLevel) {
        IntensityLevel.WALKING -> findViewById(R.id.viewHeartRateWalking)
        IntensityLevel.JOGGING -> findViewById(R.id.viewHeartRateJogging)
        IntensityLevel.RECOVERY -> findViewById(R.id.viewHeartRateRecovery)
        IntensityLevel.ENDURANCE -> findViewById(R.id.viewHeartRateEndurance)
        IntensityLevel.INTENSIVE -> findViewById(R.id.viewHeartRateIntensive)
        IntensityLevel.INTERVAL -> findViewById(R.id.viewHeartRateInterval)
        IntensityLevel.RESISTANCE -> findViewById(R.id.viewHeartRateResistance)
    }

    companion object {
        private const val EXTRA_OPENED_FROM_OTHER_SETTING = "openedFromOtherSetting"

        /**
         * Callers that omit the flag launch the screen with openedFromOtherSetting = false.
         */
        fun getIntent(context: Context, openedFromOtherSetting: Boolean = false) = Intent(context, SpeedSettingsActivity::class.java).apply {
            putExtra(EXTRA_OPENED_FROM_OTHER_SETTING, openedFromOtherSetting)
        }
    }
}
