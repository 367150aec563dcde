/*
 * Keeps the audio settings form as LiveData seeded from PreferencesHelper, changes it only in
 * memory while the user toggles, and writes every value back in onSaveClicked before emitting
 * closeScreenLiveData. The three toggles that change the layout call updateVisibility after
 * storing their value, so the three visibility LiveData are always derived from the current toggle
 * values. Those visibility LiveData start empty and get their first values from the init call,
 * which has to run after the field initializers it reads. Back and save emit closeScreenLiveData,
 * while close emits closeFlowLiveData; both are one-shot SingleLiveEvent signals.
 */
package be.meltemex.start2run.ui.settings.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.model.SpeechInterval
import be.meltemex.start2run.model.User
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.SingleLiveEvent

/**
 * The spoken coaching options. Changes are kept here and stored only on save. The back button
 * shows only when openedFromOtherSetting is true.
 */
class AudioSettingsViewModel(openedFromOtherSetting: Boolean) : BaseViewModel() {

    companion object {
        /**
         * Minutes between two status updates the user can pick from.
         */
        private val SPEECH_INTERVALS = listOf(1, 2, 5, 10).map { SpeechInterval(it) }
    }

    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    private val closeFlowMutableLiveData = SingleLiveEvent<Unit>()
    private val backButtonVisibleMutableLiveData = MutableLiveData(openedFromOtherSetting)
    private val audioInstructionsMutableLiveData = MutableLiveData(PreferencesHelper.getTrainingInstructionsEnabled())
    private val randomEncouragementsMutableLiveData = MutableLiveData(PreferencesHelper.getRandomEncouragements())
    /**
     * Heart-rate mode is stored as an instructions type rather than a boolean. Any stored type
     * other than heartbeat reads as false here. On save only heartbeat or feeling is written back,
     * so a stored type that is neither becomes feeling.
     */
    private val runOnHeartRateMutableLiveData =
        MutableLiveData(PreferencesHelper.getTrainingInstructionsType() == User.TRAINING_INSTRUCTIONS_TYPE_HEARTBEAT)
    private val statusUpdatesMutableLiveData = MutableLiveData(PreferencesHelper.getStatusUpdates())
    /**
     * The stored minutes are wrapped in a new SpeechInterval instead of being looked up in
     * SPEECH_INTERVALS.
     */
    private val speechIntervalMutableLiveData = MutableLiveData(SpeechInterval(PreferencesHelper.getSpeechInterval()))
    private val speechIntervalsMutableLiveData = MutableLiveData(SPEECH_INTERVALS)
    /**
     * This and the next two fields have no initial value. The updateVisibility call in init fills
     * all three.
     */
    private val heartRateWarningVisibleMutableLiveData = MutableLiveData<Boolean>()
    private val subAudioTogglesVisibleMutableLiveData = MutableLiveData<Boolean>()
    private val speechIntervalsVisibleMutableLiveData = MutableLiveData<Boolean>()

    val closeScreenLiveData: LiveData<Unit> = closeScreenMutableLiveData
    val closeFlowLiveData: LiveData<Unit> = closeFlowMutableLiveData
    val backButtonVisibleLiveData: LiveData<Boolean> = backButtonVisibleMutableLiveData
    val audioInstructionsLiveData: LiveData<Boolean> = audioInstructionsMutableLiveData
    val randomEncouragementsLiveData: LiveData<Boolean> = randomEncouragementsMutableLiveData
    val runOnHeartRateLiveData: LiveData<Boolean> = runOnHeartRateMutableLiveData
    val statusUpdatesLiveData: LiveData<Boolean> = statusUpdatesMutableLiveData
    val speechIntervalLiveData: LiveData<SpeechInterval> = speechIntervalMutableLiveData
    val speechIntervalsLiveData: LiveData<List<SpeechInterval>> = speechIntervalsMutableLiveData
    val heartRateWarningVisibleLiveData: LiveData<Boolean> = heartRateWarningVisibleMutableLiveData
    val subAudioTogglesVisibleLiveData: LiveData<Boolean> = subAudioTogglesVisibleMutableLiveData
    val speechIntervalsVisibleLiveData: LiveData<Boolean> = speechIntervalsVisibleMutableLiveData

    /**
     * Property initializers run before this block, so the toggle values that updateVisibility
     * reads are already loaded from preferences.
     */
    init {
        updateVisibility()
    }

    fun onAudioInstructionsSwitched(enabled: Boolean) {
        audioInstructionsMutableLiveData.value = enabled
        updateVisibility()
    }

    /**
     * Encouragements affect no visibility, so this method does not call updateVisibility.
     */
    fun onRandomEncouragementsSwitched(enabled: Boolean) {
        randomEncouragementsMutableLiveData.value = enabled
    }

    fun onRunOnHeartRateSwitched(enabled: Boolean) {
        runOnHeartRateMutableLiveData.value = enabled
        updateVisibility()
    }

    fun onStatusUpdatesSwitched(enabled: Boolean) {
        statusUpdatesMutableLiveData.value = enabled
        updateVisibility()
    }

    fun onSpeechIntervalSelected(speechInterval: SpeechInterval) {
        speechIntervalMutableLiveData.value = speechInterval
    }

    /**
     * Every value is written, even if it did not change. The == true checks turn a null value into
     * false.
     */
    fun onSaveClicked() {
        PreferencesHelper.saveTrainingInstructionsEnabled(audioInstructionsMutableLiveData.value == true)
        PreferencesHelper.saveRandomEncouragements(randomEncouragementsMutableLiveData.value == true)
        PreferencesHelper.saveTrainingInstructionsType(
            if (runOnHeartRateMutableLiveData.value == true) User.TRAINING_INSTRUCTIONS_TYPE_HEARTBEAT
            else User.TRAINING_INSTRUCTIONS_TYPE_FEELING
        )
        PreferencesHelper.saveStatusUpdates(statusUpdatesMutableLiveData.value == true)
        // The let skips saving when no interval is set. None of the methods here set the interval
        // to null.
        speechIntervalMutableLiveData.value?.let { PreferencesHelper.saveSpeechInterval(it.interval) }
        // Closing is signalled only after all five values have been handed to PreferencesHelper.
        closeScreenMutableLiveData.call()
    }

    /**
     * Close emits the flow-wide event, whereas back and save emit only the screen event.
     */
    fun onCloseClicked() {
        closeFlowMutableLiveData.call()
    }

    fun onBackClicked() {
        closeScreenMutableLiveData.call()
    }

    /**
     * The sub toggles only matter while instructions are on, the interval only while status
     * updates are on.
     */
    private fun updateVisibility() {
        // Example: with instructions on, heart rate on and status updates off, the sub toggles and
        // the warning show and the intervals stay hidden. With instructions off, all three are
        // hidden whatever the other toggles are.
        val audioInstructions = audioInstructionsMutableLiveData.value == true
        subAudioTogglesVisibleMutableLiveData.value = audioInstructions
        heartRateWarningVisibleMutableLiveData.value = audioInstructions && runOnHeartRateMutableLiveData.value == true
        speechIntervalsVisibleMutableLiveData.value = audioInstructions && statusUpdatesMutableLiveData.value == true
    }

    /**
     * Passes openedFromOtherSetting to the model. The cast ignores modelClass, so this factory
     * must only be asked for an AudioSettingsViewModel.
     */
    class Factory(private val openedFromOtherSetting: Boolean) : ViewModelProvider.Factory {

        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return AudioSettingsViewModel(openedFromOtherSetting) as T
        }
    }
}
