/*
 * Keeps one text LiveData per IntensityLevel for the speed and one (min, max) bpm LiveData per
 * level. Both maps are built from IntensityLevel.values(), so every level has an entry. init fills
 * speeds from PreferencesHelper and bpm ranges from HeartZonesUtil. Edits only replace the text,
 * and onSaveClicked parses all of it and writes each level back. Navigation and errors go out as
 * one-shot SingleLiveEvent values: Close after back or save, CloseFlow after close.
 */
package be.meltemex.start2run.ui.settings.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.HeartZonesUtil
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.SingleLiveEvent

/**
 * Treadmill speed in km/h for each intensity level, shown beside the user's heart rate zones. The
 * back button shows only when openedFromOtherSetting is true.
 */
class SpeedSettingsViewModel(openedFromOtherSetting: Boolean) : BaseViewModel() {

    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    private val errorMutableLiveData = SingleLiveEvent<Error>()
    private val backButtonVisibleMutableLiveData = MutableLiveData(openedFromOtherSetting)
    /**
     * Every level is a key, so getValue on this map cannot miss.
     */
    private val speedMutableLiveData = IntensityLevel.values().associateWith { MutableLiveData<String>() }
    /**
     * Each Pair is the (min, max) bpm for its level.
     */
    private val bpmMutableLiveData = IntensityLevel.values().associateWith { MutableLiveData<Pair<Int, Int>>() }
    /**
     * Read once at creation. It is not refreshed while the screen stays open.
     */
    private val heartRateBpmStateMutableLiveData = MutableLiveData(HeartZonesUtil.hasUserSetHeartRate())

    val navigationLiveData: LiveData<Navigation> = navigationMutableLiveData
    val errorLiveData: LiveData<Error> = errorMutableLiveData
    val backButtonVisibleLiveData: LiveData<Boolean> = backButtonVisibleMutableLiveData
    val speedWalkingLiveData: LiveData<String> = speedMutableLiveData.getValue(IntensityLevel.WALKING)
    val speedJoggingLiveData: LiveData<String> = speedMutableLiveData.getValue(IntensityLevel.JOGGING)
    val speedRecoveryLiveData: LiveData<String> = speedMutableLiveData.getValue(IntensityLevel.RECOVERY)
    val speedEnduranceLiveData: LiveData<String> = speedMutableLiveData.getValue(IntensityLevel.ENDURANCE)
    val speedIntensiveLiveData: LiveData<String> = speedMutableLiveData.getValue(IntensityLevel.INTENSIVE)
    val speedIntervalLiveData: LiveData<String> = speedMutableLiveData.getValue(IntensityLevel.INTERVAL)
    val speedResistanceLiveData: LiveData<String> = speedMutableLiveData.getValue(IntensityLevel.RESISTANCE)
    val recoveryBpmLiveData: LiveData<Pair<Int, Int>> = bpmMutableLiveData.getValue(IntensityLevel.RECOVERY)
    val enduranceBpmLiveData: LiveData<Pair<Int, Int>> = bpmMutableLiveData.getValue(IntensityLevel.ENDURANCE)
    val intensiveBpmLiveData: LiveData<Pair<Int, Int>> = bpmMutableLiveData.getValue(IntensityLevel.INTENSIVE)
    val intervalBpmLiveData: LiveData<Pair<Int, Int>> = bpmMutableLiveData.getValue(IntensityLevel.INTERVAL)
    val resistanceBpmLiveData: LiveData<Pair<Int, Int>> = bpmMutableLiveData.getValue(IntensityLevel.RESISTANCE)
    val heartRateBpmStateLiveData: LiveData<Boolean> = heartRateBpmStateMutableLiveData

    init {
        // Float.toString always writes a '.', which is what DecimalInputFilter lets through.
        speedMutableLiveData.forEach { (level, liveData) ->
            liveData.value = PreferencesHelper.getSpeedForIntensityLevel(level).toString()
        }
        // The ranges are computed once here and exposed read-only.
        bpmMutableLiveData.forEach { (level, liveData) ->
            liveData.value = Pair(HeartZonesUtil.getMinHeartRateForUser(level), HeartZonesUtil.getMaxHeartRateForUser(level))
        }
    }

    fun onSpeedEntered(intensityLevel: IntensityLevel, speed: String) {
        // Keeps the raw text. A bad value is only caught on save.
        speedMutableLiveData.getValue(intensityLevel).value = speed
    }

    fun onCloseClicked() {
        AnalyticsHelper.onTreadmillClose()
        navigationMutableLiveData.value = Navigation.CloseFlow
    }

    fun onBackClicked() {
        AnalyticsHelper.onTreadmillBack()
        navigationMutableLiveData.value = Navigation.Close
    }

    /**
     * Nothing is saved unless every level has a speed that parses.
     */
    fun onSaveClicked() {
        // Example: "8.5" becomes 8.5, while "", "8," or a value that was never set becomes null
        // and blocks the save.
        val speeds = speedMutableLiveData.mapValues { it.value.value?.toFloatOrNull() }
        if (speeds.values.any { it == null }) {
            errorMutableLiveData.value = Error.EMPTY_FIELDS
            return
        }
        // The !! holds because the check above returns on any null. Every level is written,
        // changed or not.
        speeds.forEach { (level, speed) -> PreferencesHelper.saveSpeedForIntensityLevel(level, speed!!) }
        navigationMutableLiveData.value = Navigation.Close
    }

    /**
     * Close leaves this screen, and CloseFlow is sent only by onCloseClicked.
     */
    sealed class Navigation {
        object Close : Navigation()
        object CloseFlow : Navigation()
    }

    /**
     * Raised when any speed is empty or does not parse.
     */
    enum class Error {
        EMPTY_FIELDS
    }

    /**
     * Passes the back-button flag to the model. The cast ignores modelClass.
     */
    class Factory(private val openedFromOtherSetting: Boolean) : ViewModelProvider.Factory {

        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SpeedSettingsViewModel(openedFromOtherSetting) as T
        }
    }
}
