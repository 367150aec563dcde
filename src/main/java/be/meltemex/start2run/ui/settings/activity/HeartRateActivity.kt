/*
 * Screen for editing heart-rate settings: a minimum and maximum bpm, five intensity zones shown as
 * bpm ranges, and a switch between automatic and manually entered zones. onCreate builds a
 * HeartRateViewModel through a factory that carries the "opened from other setting" flag. It then
 * wires two directions: LiveData observers push view-model values into the views, and Rx text
 * streams from the edit fields push user input back. Each text setter skips rewriting a field that
 * already holds the same string, so this round trip does not disturb the field being typed in.
 * Buttons only forward events; dialogs and finishing come back as LiveData events.
 */
package be.meltemex.start2run.ui.settings.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton

import androidx.annotation.StringRes
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.R
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.settings.viewmodel.HeartRateViewModel
import be.meltemex.start2run.views.Dialog
import be.meltemex.start2run.views.HeartRateZoneView
import be.meltemex.start2run.views.LabelEditText

import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * Keeps no view references. Every handler looks its views up again with findViewById. The zone
 * views reuse the child ids labelEditTextMinBpm and labelEditTextMaxBpm, and an activity-level
 * lookup returns the first match in the view tree, so the top-level min and max fields must come
 * before the zone views in the layout.
 */
class HeartRateActivity : BaseActivity() {

    /**
     * Assigned in onCreate; onBackPressed and all listeners rely on it being set by then.
     */
    private lateinit var viewModel: HeartRateViewModel

    companion object {
        /**
         * When the launching intent lacks this extra, onCreate reads it as false.
         */
        private const val EXTRA_OPENED_FROM_OTHER_SETTING = "openedFromOtherSetting"

        fun getIntent(context: Context, openedFromOtherSetting: Boolean = false): Intent {
            return Intent(context, HeartRateActivity::class.java)
                .putExtra(EXTRA_OPENED_FROM_OTHER_SETTING, openedFromOtherSetting)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_heart_rate)

        // The flag reaches the view model only through the factory. ViewModelProvider returns the
        // existing instance for this activity across configuration changes, so the factory and
        // flag matter only the first time.
        val openedFromOtherSetting =
            this.intent.getBooleanExtra(EXTRA_OPENED_FROM_OTHER_SETTING, false)
        val viewModelFactory = HeartRateViewModel.Factory(openedFromOtherSetting)
        viewModel = ViewModelProvider(this, viewModelFactory)
            .get(HeartRateViewModel::class.java)
        // Runs before any observer below is attached.
        onViewModelReady(viewModel)

        // Observers are tied to this activity's lifecycle and receive the current value when they
        // become active, so fields refill after recreation without extra code.
        viewModel.closeScreenLiveData.observe(this) { onCloseScreen() }
        viewModel.closeFlowLiveData.observe(this) { onCloseFlow() }
        viewModel.backButtonVisibleLiveData.observe(this) { onBackButtonVisibleChanged(it) }
        viewModel.loadingLiveData.observe(this) { onLoadingChanged(it) }
        viewModel.minBpmLiveData.observe(this) { onMinBpmChanged(it) }
        viewModel.maxBpmLiveData.observe(this) { onMaxBpmChanged(it) }
        viewModel.recoveryBpmLiveData.observe(this) { onRecoveryBpmChanged(it) }
        viewModel.enduranceBpmLiveData.observe(this) { onEnduranceBpmChanged(it) }
        viewModel.intensiveBpmLiveData.observe(this) { onIntensiveBpmChanged(it) }
        viewModel.intervalBpmLiveData.observe(this) { onIntervalBpmChanged(it) }
        viewModel.resistanceBpmLiveData.observe(this) { onResistanceBpmChanged(it) }
        viewModel.heartRateBpmStateLiveData.observe(this) { onHeartRateBpmStateChanged(it) }
        viewModel.errorLiveData.observe(this) { onErrorOccurred(it) }
        viewModel.showMinBpmInfoLiveData.observe(this) { onShowMinBpmInfo() }
        viewModel.showMaxBpmInfoLiveData.observe(this) { onShowMaxBpmInfo() }
        viewModel.autoCalculateHeartRateZonesLiveData.observe(this) {
            onAutoCalculateHeartRateZonesChanged(it)
        }
        // Each manual-zone observer first finds its own HeartRateZoneView and then searches inside
        // it, because all five zones share the same child ids; a lookup from the activity would
        // hit the wrong field.
        viewModel.manualRecoveryMinBpmLiveData.observe(this) {
            val recoveryView = findViewById<HeartRateZoneView>(R.id.viewHeartRateRecovery)
            val minBpmEditText =
                recoveryView.findViewById<LabelEditText>(R.id.labelEditTextMinBpm)
            onManualBpmChanged(it, minBpmEditText)
        }
        viewModel.manualRecoveryMaxBpmLiveData.observe(this) {
            val recoveryView = findViewById<HeartRateZoneView>(R.id.viewHeartRateRecovery)
            val maxBpmEditText =
                recoveryView.findViewById<LabelEditText>(R.id.labelEditTextMaxBpm)
            onManualBpmChanged(it, maxBpmEditText)
        }
        viewModel.manualEnduranceMinBpmLiveData.observe(this) {
            val enduranceView = findViewById<HeartRateZoneView>(R.id.viewHeartRateEndurance)
            val minBpmEditText =
                enduranceView.findViewById<LabelEditText>(R.id.labelEditTextMinBpm)
            onManualBpmChanged(it, minBpmEditText)
        }
        viewModel.manualEnduranceMaxBpmLiveData.observe(this) {
            val enduranceView = findViewById<HeartRateZoneView>(R.id.viewHeartRateEndurance)
            val maxBpmEditText =
                enduranceView.findViewById<LabelEditText>(R.id.labelEditTextMaxBpm)
            onManualBpmChanged(it, maxBpmEditText)
        }
        viewModel.manualIntensiveMinBpmLiveData.observe(this) {
            val intensiveView = findViewById<HeartRateZoneView>(R.id.viewHeartRateIntensive)
            val minBpmEditText =
                intensiveView.findViewById<LabelEditText>(R.id.labelEditTextMinBpm)
            onManualBpmChanged(it, minBpmEditText)
        }
        viewModel.manualIntensiveMaxBpmLiveData.observe(this) {
            val intensiveView = findViewById<HeartRateZoneView>(R.id.viewHeartRateIntensive)
            val maxBpmEditText =
                intensiveView.findViewById<LabelEditText>(R.id.labelEditTextMaxBpm)
            onManualBpmChanged(it, maxBpmEditText)
        }
        viewModel.manualIntervalMinBpmLiveData.observe(this) {
            val intervalView = findViewById<HeartRateZoneView>(R.id.viewHeartRateInterval)
            val minBpmEditText =
                intervalView.findViewById<LabelEditText>(R.id.labelEditTextMinBpm)
            onManualBpmChanged(it, minBpmEditText)
        }
        viewModel.manualIntervalMaxBpmLiveData.observe(this) {
            val intervalView = findViewById<HeartRateZoneView>(R.id.viewHeartRateInterval)
            val maxBpmEditText =
                intervalView.findViewById<LabelEditText>(R.id.labelEditTextMaxBpm)
            onManualBpmChanged(it, maxBpmEditText)
        }
        viewModel.manualResistanceMinBpmLiveData.observe(this) {
            val resistanceView = findViewById<HeartRateZoneView>(R.id.viewHeartRateResistance)
            val minBpmEditText =
                resistanceView.findViewById<LabelEditText>(R.id.labelEditTextMinBpm)
            onManualBpmChanged(it, minBpmEditText)
        }
        viewModel.manualResistanceMaxBpmLiveData.observe(this) {
            val resistanceView = findViewById<HeartRateZoneView>(R.id.viewHeartRateResistance)
            val maxBpmEditText =
                resistanceView.findViewById<LabelEditText>(R.id.labelEditTextMaxBpm)
            onManualBpmChanged(it, maxBpmEditText)
        }

        // Unlike listenToTextChanges, this chain has no skipInitialValue, so any initial value the
        // stream emits is forwarded to onMinBpmEntered. distinctUntilChanged drops repeats, such
        // as a setText from onMinBpmChanged that leaves the text unchanged.
        val minBpmDisposable =
            findViewById<LabelEditText>(R.id.labelEditTextMinBpm)
                .createTextChangedListener()
                .map { it.toString() }
                .distinctUntilChanged()
                .subscribe(
                    { minBpm ->
                        viewModel.onMinBpmEntered(minBpm)
                    },
                    {
                        // Only logs. In Rx an error ends the subscription, so after one error,
                        // later edits of this field are no longer forwarded.
                        Log.e("Error", "Error: ${it.message}")
                    }
                )
        // The subscription is held through addDisposable instead of being kept in a field here.
        addDisposable(minBpmDisposable)

        // Same chain as the minimum field, feeding onMaxBpmEntered; an error likewise ends
        // forwarding for this field.
        val maxBpmDisposable =
            findViewById<LabelEditText>(R.id.labelEditTextMaxBpm)
                .createTextChangedListener()
                .map { it.toString() }
                .distinctUntilChanged()
                .subscribe(
                    { maxBpm ->
                        viewModel.onMaxBpmEntered(maxBpm)
                    },
                    {
                        Log.e("Error", "Error: ${it.message}")
                    }
                )
        addDisposable(maxBpmDisposable)

        // Ten manual fields, a min and a max for each of the five zones, each wired to its own
        // view-model entry point through listenToTextChanges.
        listenToTextChanges(
            findViewById<HeartRateZoneView>(R.id.viewHeartRateRecovery)
                .findViewById<LabelEditText>(R.id.labelEditTextMinBpm)
        ) {
            viewModel.onManualRecoveryMinBpmEntered(it)
        }
        listenToTextChanges(
            findViewById<HeartRateZoneView>(R.id.viewHeartRateRecovery)
                .findViewById<LabelEditText>(R.id.labelEditTextMaxBpm)
        ) {
            viewModel.onManualRecoveryMaxBpmEntered(it)
        }
        listenToTextChanges(
            findViewById<HeartRateZoneView>(R.id.viewHeartRateEndurance)
                .findViewById<LabelEditText>(R.id.labelEditTextMinBpm)
        ) {
            viewModel.onManualEnduranceMinBpmEntered(it)
        }
        listenToTextChanges(
            findViewById<HeartRateZoneView>(R.id.viewHeartRateEndurance)
                .findViewById<LabelEditText>(R.id.labelEditTextMaxBpm)
        ) {
            viewModel.onManualEnduranceMaxBpmEntered(it)
        }
        listenToTextChanges(
            findViewById<HeartRateZoneView>(R.id.viewHeartRateIntensive)
                .findViewById<LabelEditText>(R.id.labelEditTextMinBpm)
        ) {
            viewModel.onManualIntensiveMinBpmEntered(it)
        }
        listenToTextChanges(
            findViewById<HeartRateZoneView>(R.id.viewHeartRateIntensive)
                .findViewById<LabelEditText>(R.id.labelEditTextMaxBpm)
        ) {
            viewModel.onManualIntensiveMaxBpmEntered(it)
        }
        listenToTextChanges(
            findViewById<HeartRateZoneView>(R.id.viewHeartRateInterval)
                .findViewById<LabelEditText>(R.id.labelEditTextMinBpm)
        ) {
            viewModel.onManualIntervalMinBpmEntered(it)
        }
        listenToTextChanges(
            findViewById<HeartRateZoneView>(R.id.viewHeartRateInterval)
                .findViewById<LabelEditText>(R.id.labelEditTextMaxBpm)
        ) {
            viewModel.onManualIntervalMaxBpmEntered(it)
        }
        listenToTextChanges(
            findViewById<HeartRateZoneView>(R.id.viewHeartRateResistance)
                .findViewById<LabelEditText>(R.id.labelEditTextMinBpm)
        ) {
            viewModel.onManualResistanceMinBpmEntered(it)
        }
        listenToTextChanges(
            findViewById<HeartRateZoneView>(R.id.viewHeartRateResistance)
                .findViewById<LabelEditText>(R.id.labelEditTextMaxBpm)
        ) {
            viewModel.onManualResistanceMaxBpmEntered(it)
        }

        // Tells each zone view which intensity level it stands for; the ranges themselves arrive
        // later through the observers.
        findViewById<HeartRateZoneView>(R.id.viewHeartRateRecovery)
            .setIntensityLevel(IntensityLevel.RECOVERY)
        findViewById<HeartRateZoneView>(R.id.viewHeartRateEndurance)
            .setIntensityLevel(IntensityLevel.ENDURANCE)
        findViewById<HeartRateZoneView>(R.id.viewHeartRateIntensive)
            .setIntensityLevel(IntensityLevel.INTENSIVE)
        findViewById<HeartRateZoneView>(R.id.viewHeartRateInterval)
            .setIntensityLevel(IntensityLevel.INTERVAL)
        findViewById<HeartRateZoneView>(R.id.viewHeartRateResistance)
            .setIntensityLevel(IntensityLevel.RESISTANCE)

        // Close, back and save do nothing locally; any finish or error dialog comes back through
        // closeScreenLiveData, closeFlowLiveData or errorLiveData.
        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener {
            viewModel.onCloseClicked()
        }
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener {
            viewModel.onBackClicked()
        }
        findViewById<Button>(R.id.buttonSave).setOnClickListener {
            viewModel.onSaveClicked()
        }
        // The action icon on each top-level field asks the view model, which answers through
        // showMinBpmInfoLiveData or showMaxBpmInfoLiveData.
        findViewById<LabelEditText>(R.id.labelEditTextMinBpm).setOnActionClickListener {
            viewModel.onMinBpmInfoClicked()
        }
        findViewById<LabelEditText>(R.id.labelEditTextMaxBpm).setOnActionClickListener {
            viewModel.onMaxBpmInfoClicked()
        }
        // The listener also fires when onAutoCalculateHeartRateZonesChanged sets isChecked to a
        // different value, so the view model hears its own value back. Setting an unchanged value
        // does not fire it, which stops a loop.
        findViewById<SwitchMaterial>(R.id.switchAutoHeartRateZones)
            .setOnCheckedChangeListener { _, isChecked ->
                viewModel.onAutoCalculateHeartRateZonesSwitched(isChecked)
            }
    }

    /**
     * super is not called, so system back never finishes the screen directly; closing is left to
     * the view model's close events.
     */
    override fun onBackPressed() {
        viewModel.onBackClicked()
    }

    /**
     * Finishes without setting a result, so the caller gets Activity's default RESULT_CANCELED
     * with no data.
     */
    private fun onCloseScreen() {
        finish()
    }

    /**
     * Also RESULT_CANCELED, but with a "close" extra set to true, so the caller can tell this case
     * apart from onCloseScreen by the data alone.
     */
    private fun onCloseFlow() {
        setResult(
            RESULT_CANCELED,
            Intent().putExtra("close", true)
        )
        finish()
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button takes no layout space.
     */
    private fun onBackButtonVisibleChanged(visible: Boolean) {
        findViewById<ImageButton>(R.id.buttonBack).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    private fun onLoadingChanged(isLoading: Boolean) {
        if (isLoading) {
            findViewById<View>(R.id.viewLoading).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.viewLoading).visibility = View.GONE
        }
    }

    /**
     * Text is replaced only when it differs. Example: the field shows "6" while the user types,
     * and the view model emits "6", so nothing happens and the cursor stays put. If it emits "60",
     * the text is replaced and the cursor moves to the end, so further typing appends.
     */
    private fun onMinBpmChanged(minBpm: String) {
        if (minBpm != findViewById<LabelEditText>(R.id.labelEditTextMinBpm).text.toString()) {
            findViewById<LabelEditText>(R.id.labelEditTextMinBpm).setText(minBpm)
            findViewById<LabelEditText>(R.id.labelEditTextMinBpm).setSelectionToEnd()
        }
    }

    /**
     * Same guard and cursor handling as onMinBpmChanged, applied to the top-level maximum field.
     */
    private fun onMaxBpmChanged(maxBpm: String) {
        if (maxBpm != findViewById<LabelEditText>(R.id.labelEditTextMaxBpm).text.toString()) {
            findViewById<LabelEditText>(R.id.labelEditTextMaxBpm).setText(maxBpm)
            findViewById<LabelEditText>(R.id.labelEditTextMaxBpm).setSelectionToEnd()
        }
    }

    /**
     * first is passed as the lower bound and second as the upper one. For example, Pair(100, 120)
     * becomes setHeartRateRange(100, 120) on the recovery view.
     */
    private fun onRecoveryBpmChanged(recoveryBpm: Pair<Int, Int>) {
        findViewById<HeartRateZoneView>(R.id.viewHeartRateRecovery)
            .setHeartRateRange(recoveryBpm.first, recoveryBpm.second)
    }

    /**
     * Same mapping as recovery: first goes in as the lower bound and second as the upper bound.
     */
    private fun onEnduranceBpmChanged(enduranceBpm: Pair<Int, Int>) {
        findViewById<HeartRateZoneView>(R.id.viewHeartRateEndurance)
            .setHeartRateRange(enduranceBpm.first, enduranceBpm.second)
    }

    private fun onIntensiveBpmChanged(intensiveBpm: Pair<Int, Int>) {
        findViewById<HeartRateZoneView>(R.id.viewHeartRateIntensive)
            .setHeartRateRange(intensiveBpm.first, intensiveBpm.second)
    }

    private fun onIntervalBpmChanged(intervalBpm: Pair<Int, Int>) {
        findViewById<HeartRateZoneView>(R.id.viewHeartRateInterval)
            .setHeartRateRange(intervalBpm.first, intervalBpm.second)
    }

    private fun onResistanceBpmChanged(resistanceBpm: Pair<Int, Int>) {
        findViewById<HeartRateZoneView>(R.id.viewHeartRateResistance)
            .setHeartRateRange(resistanceBpm.first, resistanceBpm.second)
    }

    /**
     * One flag shows or hides the bpm values on all five zones together.
     */
    private fun onHeartRateBpmStateChanged(isVisible: Boolean) {
        findViewById<HeartRateZoneView>(R.id.viewHeartRateRecovery).setHeartRateVisible(isVisible)
        findViewById<HeartRateZoneView>(R.id.viewHeartRateEndurance).setHeartRateVisible(isVisible)
        findViewById<HeartRateZoneView>(R.id.viewHeartRateIntensive).setHeartRateVisible(isVisible)
        findViewById<HeartRateZoneView>(R.id.viewHeartRateInterval).setHeartRateVisible(isVisible)
        findViewById<HeartRateZoneView>(R.id.viewHeartRateResistance).setHeartRateVisible(isVisible)
    }

    /**
     * The zone group is visible only in auto mode. The zone views accept input only when auto mode
     * is off. Setting isChecked here can trigger the switch listener above.
     */
    private fun onAutoCalculateHeartRateZonesChanged(autoCalculate: Boolean) {
        findViewById<SwitchMaterial>(R.id.switchAutoHeartRateZones).isChecked = autoCalculate
        findViewById<Group>(R.id.groupAutoZones).visibility =
            if (autoCalculate) View.VISIBLE else View.GONE
        listOf<HeartRateZoneView>(
            findViewById(R.id.viewHeartRateRecovery),
            findViewById(R.id.viewHeartRateEndurance),
            findViewById(R.id.viewHeartRateIntensive),
            findViewById(R.id.viewHeartRateInterval),
            findViewById(R.id.viewHeartRateResistance)
        ).forEach { it.setInputMode(!autoCalculate) }
    }

    /**
     * Same equality guard as the top-level fields, but the cursor is not moved after setText.
     */
    private fun onManualBpmChanged(bpm: String, input: LabelEditText) {
        if (bpm != input.text.toString()) {
            input.setText(bpm)
        }
    }

    /**
     * Maps each listed error to its message dialog. Any other Error value falls into the empty
     * branch and shows nothing.
     */
    private fun onErrorOccurred(error: HeartRateViewModel.Error) {
        when (error) {
            HeartRateViewModel.Error.HEART_RATE_MIN_BPM_INVALID -> {
                showErrorDialog(R.string.editHeartRate_MinBPMValue_invalid_error)
            }
            HeartRateViewModel.Error.HEART_RATE_MAX_BPM_INVALID -> {
                showErrorDialog(R.string.editHeartRate_MaxBPMValue_invalid_error)
            }
            HeartRateViewModel.Error.HEART_RATE_BPM_INVALID -> {
                showErrorDialog(R.string.editHeartRate_BPMValues_invalid_error)
            }
            HeartRateViewModel.Error.HEART_RATE_ZONES_INVALID -> {
                showErrorDialog(R.string.editHeartRate_HeartBeatZones_invalid_error)
            }
            else -> {
            }
        }
    }

    /**
     * A message-only dialog with a single OK button and no title.
     */
    private fun showErrorDialog(@StringRes errorMessage: Int) {
        Dialog(this)
            .setMessage(errorMessage)
            .setPositiveButton(R.string.general_button_ok)
            .show()
    }

    /**
     * The info dialogs differ from error dialogs only by having a title; both are triggered by
     * view-model events, not directly by the click.
     */
    private fun onShowMinBpmInfo() {
        Dialog(this)
            .setTitle(R.string.editHeartRate_minBPM_explanation_title)
            .setMessage(R.string.editHeartRate_minBPM_explanation_message)
            .setPositiveButton(R.string.general_button_ok)
            .show()
    }

    private fun onShowMaxBpmInfo() {
        Dialog(this)
            .setTitle(R.string.editHeartRate_maxBPM_explanation_title)
            .setMessage(R.string.editHeartRate_maxBPM_explanation_message)
            .setPositiveButton(R.string.general_button_ok)
            .show()
    }

    /**
     * skipInitialValue keeps the current text of the manual fields from being sent to the view
     * model at subscription. After that, distinctUntilChanged forwards only real text changes, and
     * an error ends forwarding for that field after logging.
     */
    private fun listenToTextChanges(editText: LabelEditText, onTextChanged: (String) -> Unit) {
        val disposable = editText.createTextChangedListener()
            .skipInitialValue()
            .map { it.toString() }
            .distinctUntilChanged()
            .subscribe(
                { text: String ->
                    onTextChanged(text)
                },
                {
                    Log.e("Error", "Error: ${it.message}")
                }
            )
        addDisposable(disposable)
    }
}
