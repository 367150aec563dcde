/*
 * Shows the audio settings screen: four switches, a heart rate warning and a dropdown for how
 * often speech is given. All state lives in AudioSettingsViewModel. The activity passes each
 * click, switch and dropdown pick to a view model method, and draws each LiveData value back into
 * its view. The openedFromOtherSetting flag is read from the launch intent and handed to the view
 * model's factory. The two close paths differ: a screen close simply finishes, while a flow close
 * also sets a cancelled result carrying a "close" extra.
 */
package be.meltemex.start2run.ui.settings.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.R
import be.meltemex.start2run.model.SpeechInterval
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.settings.list.SpeechIntervalDropdownAdapter
import be.meltemex.start2run.ui.settings.viewmodel.AudioSettingsViewModel
import com.google.android.material.switchmaterial.SwitchMaterial

class AudioSettingsActivity : BaseActivity() {
    
    companion object {
        private const val EXTRA_OPENED_FROM_OTHER_SETTING = "openedFromOtherSetting"
        
        /**
         * The flag defaults to false, so callers that open this screen directly can leave it out.
         */
        fun getIntent(context: Context, openedFromOtherSetting: Boolean = false) =
            Intent(context, AudioSettingsActivity::class.java)
                .putExtra(EXTRA_OPENED_FROM_OTHER_SETTING, openedFromOtherSetting)
    }
    
    private lateinit var viewModel: AudioSettingsViewModel
    private lateinit var speechIntervalDropdownAdapter: SpeechIntervalDropdownAdapter
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_settings)
        
        // Whether this screen was opened from another setting screen
        val openedFromOtherSetting = intent.getBooleanExtra(EXTRA_OPENED_FROM_OTHER_SETTING, false)
        
        // The flag reaches the view model only through its factory, and ViewModelProvider keeps
        // the instance across configuration changes. The factory's argument is therefore used only
        // when the view model is first created.
        val viewModelFactory = AudioSettingsViewModel.Factory(openedFromOtherSetting)
        viewModel = ViewModelProvider(this, viewModelFactory).get(AudioSettingsViewModel::class.java)
        
        onViewModelReady(viewModel)
        
        // Observers are tied to this activity's lifecycle and get values only once it is at least
        // started. That happens after onCreate returns, so every listener below is set up before
        // the first value arrives.
        viewModel.closeScreenLiveData.observe(this) { onCloseScreen() }
        viewModel.closeFlowLiveData.observe(this) { onCloseFlow() }
        
        viewModel.backButtonVisibleLiveData.observe(this) { onBackButtonVisibleChanged(it) }
        
        // Setting isChecked in these handlers triggers the switch listeners set further down, but
        // only when the checked state actually changes. A changed value pushed here is therefore
        // reported back through the matching onXxxSwitched call.
        viewModel.audioInstructionsLiveData.observe(this) { onAudioInstructionsChanged(it) }
        viewModel.randomEncouragementsLiveData.observe(this) { onRandomEncouragementsChanged(it) }
        viewModel.runOnHeartRateLiveData.observe(this) { onRunOnHeartRateChanged(it) }
        viewModel.statusUpdatesLiveData.observe(this) { onStatusUpdatesChanged(it) }
        viewModel.speechIntervalLiveData.observe(this) { onSpeechIntervalChanged(it) }
        viewModel.speechIntervalsLiveData.observe(this) { onSpeechIntervalsChanged(it) }
        
        viewModel.heartRateWarningVisibleLiveData.observe(this) { onHeartRateWarningVisibleChanged(it) }
        viewModel.subAudioTogglesVisibleLiveData.observe(this) { onSubAudioTogglesVisibleChanged(it) }
        viewModel.speechIntervalsVisibleLiveData.observe(this) { onSpeechIntervalsVisibleChanged(it) }
        
        // The adapter receives a callback that sends the picked SpeechInterval straight to the
        // view model. The field then shows it once speechIntervalLiveData emits.
        speechIntervalDropdownAdapter = SpeechIntervalDropdownAdapter(this) {
            viewModel.onSpeechIntervalSelected(it)
        }
        // The dropdown only allows selection, no typing
        findViewById<AutoCompleteTextView>(R.id.dropdownSpeechInterval).apply {
            // TYPE_NULL together with a null key listener stops the soft keyboard and typed input,
            // so the text only changes through setText in onSpeechIntervalChanged.
            inputType = EditorInfo.TYPE_NULL
            keyListener = null
            setAdapter(speechIntervalDropdownAdapter)
        }
        
        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener {
            viewModel.onCloseClicked()
        }
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener {
            viewModel.onBackClicked()
        }
        
        findViewById<Button>(R.id.buttonSave).setOnClickListener {
            viewModel.onSaveClicked()
        }
        
        findViewById<SwitchMaterial>(R.id.switchAudioInstructions).setOnCheckedChangeListener { _, checked ->
            viewModel.onAudioInstructionsSwitched(checked)
        }
        findViewById<SwitchMaterial>(R.id.switchRandomEncouragements).setOnCheckedChangeListener { _, checked ->
            viewModel.onRandomEncouragementsSwitched(checked)
        }
        findViewById<SwitchMaterial>(R.id.switchRunOnHeartRate).setOnCheckedChangeListener { _, checked ->
            viewModel.onRunOnHeartRateSwitched(checked)
        }
        findViewById<SwitchMaterial>(R.id.switchStatusUpdates).setOnCheckedChangeListener { _, checked ->
            viewModel.onStatusUpdatesSwitched(checked)
        }
    }
    
    private fun onCloseScreen() {
        finish()
    }
    
    private fun onCloseFlow() {
        // A cancelled result with a "close" extra lets the opening screen tell a full-flow close
        // apart from the plain finish in onCloseScreen, which sets no result.
        setResult(Activity.RESULT_CANCELED, Intent().putExtra("close", true))
        finish()
    }
    
    private fun onBackButtonVisibleChanged(visible: Boolean) {
        // GONE takes the button out of the layout entirely, rather than leaving an empty gap as
        // INVISIBLE would.
        findViewById<ImageButton>(R.id.buttonBack).visibility = if (visible) View.VISIBLE else View.GONE
    }
    
    private fun onAudioInstructionsChanged(enabled: Boolean) {
        findViewById<SwitchMaterial>(R.id.switchAudioInstructions).isChecked = enabled
    }
    
    private fun onRandomEncouragementsChanged(enabled: Boolean) {
        findViewById<SwitchMaterial>(R.id.switchRandomEncouragements).isChecked = enabled
    }
    
    private fun onRunOnHeartRateChanged(enabled: Boolean) {
        findViewById<SwitchMaterial>(R.id.switchRunOnHeartRate).isChecked = enabled
    }
    
    private fun onStatusUpdatesChanged(enabled: Boolean) {
        findViewById<SwitchMaterial>(R.id.switchStatusUpdates).isChecked = enabled
    }
    
    private fun onSpeechIntervalChanged(speechInterval: SpeechInterval) {
        // The first interval argument picks the plural form and the second fills the format
        // placeholder. For example, 1 selects the "one" text and 5 selects the "other" text, with
        // the number inserted.
        val text = resources.getQuantityString(
            R.plurals.speechInterval,
            speechInterval.interval,
            speechInterval.interval
        )
        findViewById<AutoCompleteTextView>(R.id.dropdownSpeechInterval).setText(text)
    }
    
    private fun onSpeechIntervalsChanged(speechIntervals: List<SpeechInterval>) {
        // The adapter's items are set from the list the view model emits, so the dropdown choices
        // always come from the view model.
        speechIntervalDropdownAdapter.setData(speechIntervals)
    }
    
    private fun onHeartRateWarningVisibleChanged(visible: Boolean) {
        findViewById<TextView>(R.id.textViewHeartRateWarning).visibility = if (visible) View.VISIBLE else View.GONE
    }
    
    private fun onSubAudioTogglesVisibleChanged(visible: Boolean) {
        // Setting visibility on a ConstraintLayout Group applies it to every view the group
        // references, so the sub toggles show or hide together.
        findViewById<Group>(R.id.groupAudio).visibility = if (visible) View.VISIBLE else View.GONE
    }
    
    private fun onSpeechIntervalsVisibleChanged(visible: Boolean) {
        findViewById<Group>(R.id.groupSpeechInterval).visibility = if (visible) View.VISIBLE else View.GONE
    }
    
}
