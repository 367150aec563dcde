/*
 * Backs a heart-rate settings screen: it loads the user's stored minimum and maximum bpm and
 * optional manual zones, keeps each input as both the raw text shown in the view and a parsed Int,
 * and saves either the min/max pair or five manual zones. When the auto-calculate switch is on,
 * every change to min or max recomputes five zone ranges through HeartZonesUtil. When it is off,
 * the view edits the zone bounds directly, and they are checked only at save time. The view's
 * on*Entered calls flow through private setters into LiveData, and onSaveClicked picks one
 * DataManager update based on the switch. A successful save fires closeScreen, and a failed one
 * goes to checkError.
 */
package be.meltemex.start2run.ui.settings.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.HeartZonesUtil
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * openedFromOtherSetting only sets the back button's visibility; Factory passes it through
 * unchanged.
 */
class HeartRateViewModel(openedFromOtherSetting: Boolean) : BaseViewModel() {

    companion object {
        /**
         * The bounds are inclusive and shared by isValid, updateHeartRateBpm and
         * isManualHeartRateInputValid, so changing them moves every validation at once.
         */
        private const val MIN_HEART_RATE_BPM = 30
        private const val MAX_HEART_RATE_BPM = 230
    }

    /**
     * These are one-shot events: closeScreen fires on back and after a successful save, and
     * closeFlow fires only on close.
     */
    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    private val closeFlowMutableLiveData = SingleLiveEvent<Unit>()
    /**
     * Starts at the constructor flag, and nothing in this class changes it later.
     */
    private val backButtonVisibleMutableLiveData = MutableLiveData(openedFromOtherSetting)
    private val minBpmMutableLiveData = MutableLiveData<String>()
    private val maxBpmMutableLiveData = MutableLiveData<String>()
    /**
     * Each holds a (min, max) pair for one auto-calculated zone. They are written only while
     * isValid() holds, so invalid input leaves the last computed ranges in place.
     */
    private val recoveryBpmMutableLiveData = MutableLiveData<Pair<Int, Int>>()
    private val enduranceBpmMutableLiveData = MutableLiveData<Pair<Int, Int>>()
    private val intensiveBpmMutableLiveData = MutableLiveData<Pair<Int, Int>>()
    private val intervalBpmMutableLiveData = MutableLiveData<Pair<Int, Int>>()
    private val resistanceBpmMutableLiveData = MutableLiveData<Pair<Int, Int>>()
    /**
     * After either calculateBpm or setAutoCalculateHeartRateZonesSwitch runs, this equals "switch
     * on and min/max valid". Manual zone edits never change it.
     */
    private val heartRateBpmStateMutableLiveData = MutableLiveData<Boolean>()
    private val errorMutableLiveData = SingleLiveEvent<Error>()
    private val showMinBpmInfoMutableLiveData = SingleLiveEvent<Unit>()
    private val showMaxBpmInfoMutableLiveData = SingleLiveEvent<Unit>()
    private val autoCalculateHeartRateZonesMutableLiveData = MutableLiveData<Boolean>()
    /**
     * Holds the text exactly as entered or loaded. The matching Int fields below carry the parsed
     * values that validation and saving use.
     */
    private val manualRecoveryMinBpmMutableLiveData = MutableLiveData<String>()
    private val manualRecoveryMaxBpmMutableLiveData = MutableLiveData<String>()
    private val manualEnduranceMinBpmMutableLiveData = MutableLiveData<String>()
    private val manualEnduranceMaxBpmMutableLiveData = MutableLiveData<String>()
    private val manualIntensiveMinBpmMutableLiveData = MutableLiveData<String>()
    private val manualIntensiveMaxBpmMutableLiveData = MutableLiveData<String>()
    private val manualIntervalMinBpmMutableLiveData = MutableLiveData<String>()
    private val manualIntervalMaxBpmMutableLiveData = MutableLiveData<String>()
    private val manualResistanceMinBpmMutableLiveData = MutableLiveData<String>()
    private val manualResistanceMaxBpmMutableLiveData = MutableLiveData<String>()

    val closeScreenLiveData: LiveData<Unit> = closeScreenMutableLiveData
    val closeFlowLiveData: LiveData<Unit> = closeFlowMutableLiveData
    val backButtonVisibleLiveData: LiveData<Boolean> = backButtonVisibleMutableLiveData
    val minBpmLiveData: LiveData<String> = minBpmMutableLiveData
    val maxBpmLiveData: LiveData<String> = maxBpmMutableLiveData
    val recoveryBpmLiveData: LiveData<Pair<Int, Int>> = recoveryBpmMutableLiveData
    val enduranceBpmLiveData: LiveData<Pair<Int, Int>> = enduranceBpmMutableLiveData
    val intensiveBpmLiveData: LiveData<Pair<Int, Int>> = intensiveBpmMutableLiveData
    val intervalBpmLiveData: LiveData<Pair<Int, Int>> = intervalBpmMutableLiveData
    val resistanceBpmLiveData: LiveData<Pair<Int, Int>> = resistanceBpmMutableLiveData
    val heartRateBpmStateLiveData: LiveData<Boolean> = heartRateBpmStateMutableLiveData
    val errorLiveData: LiveData<Error> = errorMutableLiveData
    val showMinBpmInfoLiveData: LiveData<Unit> = showMinBpmInfoMutableLiveData
    val showMaxBpmInfoLiveData: LiveData<Unit> = showMaxBpmInfoMutableLiveData
    val autoCalculateHeartRateZonesLiveData: LiveData<Boolean> =
        autoCalculateHeartRateZonesMutableLiveData
    val manualRecoveryMinBpmLiveData: LiveData<String> = manualRecoveryMinBpmMutableLiveData
    val manualRecoveryMaxBpmLiveData: LiveData<String> = manualRecoveryMaxBpmMutableLiveData
    val manualEnduranceMinBpmLiveData: LiveData<String> = manualEnduranceMinBpmMutableLiveData
    val manualEnduranceMaxBpmLiveData: LiveData<String> = manualEnduranceMaxBpmMutableLiveData
    val manualIntensiveMinBpmLiveData: LiveData<String> = manualIntensiveMinBpmMutableLiveData
    val manualIntensiveMaxBpmLiveData: LiveData<String> = manualIntensiveMaxBpmMutableLiveData
    val manualIntervalMinBpmLiveData: LiveData<String> = manualIntervalMinBpmMutableLiveData
    val manualIntervalMaxBpmLiveData: LiveData<String> = manualIntervalMaxBpmMutableLiveData
    val manualResistanceMinBpmLiveData: LiveData<String> = manualResistanceMinBpmMutableLiveData
    val manualResistanceMaxBpmLiveData: LiveData<String> = manualResistanceMaxBpmMutableLiveData

    /**
     * The value is 0 when the text is empty or not a number. Because 0 is below
     * MIN_HEART_RATE_BPM, such input always fails validation.
     */
    private var minBpm = 0
    private var maxBpm = 0
    private var manualRecoveryMinBpm = 0
    private var manualRecoveryMaxBpm = 0
    private var manualEnduranceMinBpm = 0
    private var manualEnduranceMaxBpm = 0
    private var manualIntensiveMinBpm = 0
    private var manualIntensiveMaxBpm = 0
    private var manualIntervalMinBpm = 0
    private var manualIntervalMaxBpm = 0
    private var manualResistanceMinBpm = 0
    private var manualResistanceMaxBpm = 0
    /**
     * Mirrors the switch and decides which save path onSaveClicked takes.
     */
    private var autoCalculateHeartRateZonesChecked = true

    /**
     * The switch is set before loading, so heartRateBpmState starts false (min and max are both
     * 0). getUser then overrides the switch once the user arrives.
     */
    init {
        setAutoCalculateHeartRateZonesSwitch(true)
        getUser()
    }

    /**
     * The user is fetched on the io scheduler and applied on the main thread. The switch is set
     * before min and max, because setMinBpm and setMaxBpm call calculateBpm, which reads the
     * switch. That order means heartRateBpmState ends up reflecting the loaded mode.
     */
    private fun getUser() {
        loadingMutableLiveData.value = true
        addDisposable(
            DataManager.getUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadingMutableLiveData.value = false
                    // Stored zones put the screen in manual mode. For example, when heartbeatZones
                    // is null the switch turns on and every manual field below becomes "", which
                    // parses to 0.
                    setAutoCalculateHeartRateZonesSwitch(it.heartbeatZones == null)
                    setMinBpm(it.heartRateMin?.toString() ?: "")
                    setMaxBpm(it.heartRateMax?.toString() ?: "")
                    // getOrNull guards lists shorter than two entries, so a missing bound shows as
                    // an empty field instead of throwing. The stored "extensive" list feeds the
                    // endurance fields.
                    setManualRecoveryMinBpm(it.heartbeatZones?.recovery?.getOrNull(0)?.toString() ?: "")
                    setManualRecoveryMaxBpm(it.heartbeatZones?.recovery?.getOrNull(1)?.toString() ?: "")
                    setManualEnduranceMinBpm(it.heartbeatZones?.extensive?.getOrNull(0)?.toString() ?: "")
                    setManualEnduranceMaxBpm(it.heartbeatZones?.extensive?.getOrNull(1)?.toString() ?: "")
                    setManualIntensiveMinBpm(it.heartbeatZones?.intensive?.getOrNull(0)?.toString() ?: "")
                    setManualIntensiveMaxBpm(it.heartbeatZones?.intensive?.getOrNull(1)?.toString() ?: "")
                    setManualIntervalMinBpm(it.heartbeatZones?.interval?.getOrNull(0)?.toString() ?: "")
                    setManualIntervalMaxBpm(it.heartbeatZones?.interval?.getOrNull(1)?.toString() ?: "")
                    setManualResistanceMinBpm(it.heartbeatZones?.resistance?.getOrNull(0)?.toString() ?: "")
                    setManualResistanceMaxBpm(it.heartbeatZones?.resistance?.getOrNull(1)?.toString() ?: "")
                }, {
                    // A failed load only clears the loading flag, so all fields keep their empty
                    // defaults.
                    loadingMutableLiveData.value = false
                    checkError(it)
                })
        )
    }

    /**
     * The checks run in order, and only the first failure is reported, with no request sent. For
     * example, min 25/max 180 gives HEART_RATE_MIN_BPM_INVALID, min 60/max 240 gives
     * HEART_RATE_MAX_BPM_INVALID, and min 150/max 150 gives HEART_RATE_BPM_INVALID.
     */
    private fun updateHeartRateBpm() {
        if (minBpm < MIN_HEART_RATE_BPM || minBpm > MAX_HEART_RATE_BPM) {
            errorMutableLiveData.value = Error.HEART_RATE_MIN_BPM_INVALID
            return
        }
        if (maxBpm < MIN_HEART_RATE_BPM || maxBpm > MAX_HEART_RATE_BPM) {
            errorMutableLiveData.value = Error.HEART_RATE_MAX_BPM_INVALID
            return
        }
        if (minBpm >= maxBpm) {
            errorMutableLiveData.value = Error.HEART_RATE_BPM_INVALID
            return
        }
        // Only the min/max pair is sent in this mode; the zone ranges shown on screen are derived
        // locally and not saved here.
        loadingMutableLiveData.value = true
        addDisposable(
            DataManager.updateHeartRateBpm(minBpm, maxBpm)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Success closes this screen through closeScreen, not the whole flow.
                    loadingMutableLiveData.value = false
                    closeScreenMutableLiveData.call()
                }, {
                    loadingMutableLiveData.value = false
                    checkError(it)
                })
        )
    }

    /**
     * Every manual problem maps to the single HEART_RATE_ZONES_INVALID error, so the view cannot
     * tell which zone failed.
     */
    private fun updateManualHeartRateZones() {
        if (isManualHeartRateInputValid().not()) {
            errorMutableLiveData.value = Error.HEART_RATE_ZONES_INVALID
            return
        }
        loadingMutableLiveData.value = true
        // The lists are sent in the order recovery, endurance, intensive, interval, resistance,
        // each as [min, max]. That is the same index layout getUser reads back.
        addDisposable(
            DataManager.updateManualHeartRateZones(
                listOf(manualRecoveryMinBpm, manualRecoveryMaxBpm),
                listOf(manualEnduranceMinBpm, manualEnduranceMaxBpm),
                listOf(manualIntensiveMinBpm, manualIntensiveMaxBpm),
                listOf(manualIntervalMinBpm, manualIntervalMaxBpm),
                listOf(manualResistanceMinBpm, manualResistanceMaxBpm),
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadingMutableLiveData.value = false
                    closeScreenMutableLiveData.call()
                }, {
                    loadingMutableLiveData.value = false
                    checkError(it)
                })
        )
    }

    /**
     * The check has two passes. The first validates each zone on its own, and the second requires
     * the zones to be contiguous.
     */
    private fun isManualHeartRateInputValid(): Boolean {
        listOf(
            Pair(manualRecoveryMinBpm, manualRecoveryMaxBpm),
            Pair(manualEnduranceMinBpm, manualEnduranceMaxBpm),
            Pair(manualIntensiveMinBpm, manualIntensiveMaxBpm),
            Pair(manualIntervalMinBpm, manualIntervalMaxBpm),
            Pair(manualResistanceMinBpm, manualResistanceMaxBpm)
        ).forEach { (min, max) ->
            if (min >= max
                || min < MIN_HEART_RATE_BPM || min > MAX_HEART_RATE_BPM
                || max < MIN_HEART_RATE_BPM || max > MAX_HEART_RATE_BPM) {
                return false
            }
        }

        // Each zone has to start exactly one bpm above the end of the previous zone
        listOf(
            Pair(manualRecoveryMinBpm, manualRecoveryMaxBpm),
            Pair(manualEnduranceMinBpm, manualEnduranceMaxBpm),
            Pair(manualIntensiveMinBpm, manualIntensiveMaxBpm),
            Pair(manualIntervalMinBpm, manualIntervalMaxBpm),
            Pair(manualResistanceMinBpm, manualResistanceMaxBpm)
        ).zipWithNext()
            .forEach { (previousZone, nextZone) ->
                val (min, _) = nextZone
                // zipWithNext yields four adjacent pairs. For example, recovery 100-120 requires
                // endurance to start at exactly 121; 120 or 122 fails. Together with the first
                // pass, this makes the five zones strictly increasing with no gaps or overlaps.
                val followsPreviousZone = previousZone.second + 1 == min
                if (followsPreviousZone.not()) {
                    return false
                }
            }

        // Reached only when all five zones pass both checks.
        return true
    }

    /**
     * This runs after every min or max change. It rebuilds all five zone pairs from minBpm and
     * maxBpm only; the manual fields play no part.
     */
    private fun calculateBpm() {
        if (isValid()) {
            // HeartZonesUtil computes each bound from the intensity level plus minBpm and maxBpm.
            // The five calls differ only in the level.
            recoveryBpmMutableLiveData.value = Pair(
                HeartZonesUtil.calculateMinHeartRateForUser(
                    IntensityLevel.RECOVERY,
                    minBpm,
                    maxBpm
                ),
                HeartZonesUtil.calculateMaxHeartRateForUser(
                    IntensityLevel.RECOVERY,
                    minBpm,
                    maxBpm
                )
            )
            enduranceBpmMutableLiveData.value = Pair(
                HeartZonesUtil.calculateMinHeartRateForUser(
                    IntensityLevel.ENDURANCE,
                    minBpm,
                    maxBpm
                ),
                HeartZonesUtil.calculateMaxHeartRateForUser(
                    IntensityLevel.ENDURANCE,
                    minBpm,
                    maxBpm
                )
            )
            intensiveBpmMutableLiveData.value = Pair(
                HeartZonesUtil.calculateMinHeartRateForUser(
                    IntensityLevel.INTENSIVE,
                    minBpm,
                    maxBpm
                ),
                HeartZonesUtil.calculateMaxHeartRateForUser(
                    IntensityLevel.INTENSIVE,
                    minBpm,
                    maxBpm
                )
            )
            intervalBpmMutableLiveData.value = Pair(
                HeartZonesUtil.calculateMinHeartRateForUser(
                    IntensityLevel.INTERVAL,
                    minBpm,
                    maxBpm
                ),
                HeartZonesUtil.calculateMaxHeartRateForUser(
                    IntensityLevel.INTERVAL,
                    minBpm,
                    maxBpm
                )
            )
            resistanceBpmMutableLiveData.value = Pair(
                HeartZonesUtil.calculateMinHeartRateForUser(
                    IntensityLevel.RESISTANCE,
                    minBpm,
                    maxBpm
                ),
                HeartZonesUtil.calculateMaxHeartRateForUser(
                    IntensityLevel.RESISTANCE,
                    minBpm,
                    maxBpm
                )
            )
            // With valid min/max, the state still follows the switch. So in manual mode the zones
            // are recomputed, but heartRateBpmState stays false.
            heartRateBpmStateMutableLiveData.value = autoCalculateHeartRateZonesChecked
        } else {
            // The zone pairs are not cleared here; only the state flag drops.
            heartRateBpmStateMutableLiveData.value = false
        }
    }

    /**
     * These are the same three rules updateHeartRateBpm checks one by one, combined into a single
     * answer with no error reported. For example, 60/190 is true, and 0/190 is false.
     */
    private fun isValid(): Boolean =
        minBpm < maxBpm
                && ((MIN_HEART_RATE_BPM..MAX_HEART_RATE_BPM).contains(minBpm))
                && ((MIN_HEART_RATE_BPM..MAX_HEART_RATE_BPM).contains(maxBpm))

    /**
     * The raw text is stored rather than the parsed number, so onMinBpmEntered can compare against
     * exactly what the view last sent. For example, "abc" stores 0 here but keeps "abc" in the
     * LiveData.
     */
    private fun setMinBpm(minBpm: String) {
        this.minBpm = minBpm.toIntOrNull() ?: 0
        minBpmMutableLiveData.value = minBpm
        calculateBpm()
    }

    /**
     * Mirrors setMinBpm for the upper bound, including the recalculation.
     */
    private fun setMaxBpm(maxBpm: String) {
        this.maxBpm = maxBpm.toIntOrNull() ?: 0
        maxBpmMutableLiveData.value = maxBpm
        calculateBpm()
    }

    /**
     * The manual setters only parse and publish. Nothing is recomputed or validated until
     * onSaveClicked.
     */
    private fun setManualRecoveryMinBpm(bpm: String) {
        manualRecoveryMinBpm = bpm.toIntOrNull() ?: 0
        manualRecoveryMinBpmMutableLiveData.value = bpm
    }

    private fun setManualRecoveryMaxBpm(bpm: String) {
        manualRecoveryMaxBpm = bpm.toIntOrNull() ?: 0
        manualRecoveryMaxBpmMutableLiveData.value = bpm
    }

    private fun setManualEnduranceMinBpm(bpm: String) {
        manualEnduranceMinBpm = bpm.toIntOrNull() ?: 0
        manualEnduranceMinBpmMutableLiveData.value = bpm
    }

    private fun setManualEnduranceMaxBpm(bpm: String) {
        manualEnduranceMaxBpm = bpm.toIntOrNull() ?: 0
        manualEnduranceMaxBpmMutableLiveData.value = bpm
    }

    private fun setManualIntensiveMinBpm(bpm: String) {
        manualIntensiveMinBpm = bpm.toIntOrNull() ?: 0
        manualIntensiveMinBpmMutableLiveData.value = bpm
    }

    private fun setManualIntensiveMaxBpm(bpm: String) {
        manualIntensiveMaxBpm = bpm.toIntOrNull() ?: 0
        manualIntensiveMaxBpmMutableLiveData.value = bpm
    }

    private fun setManualIntervalMinBpm(bpm: String) {
        manualIntervalMinBpm = bpm.toIntOrNull() ?: 0
        manualIntervalMinBpmMutableLiveData.value = bpm
    }

    private fun setManualIntervalMaxBpm(bpm: String) {
        manualIntervalMaxBpm = bpm.toIntOrNull() ?: 0
        manualIntervalMaxBpmMutableLiveData.value = bpm
    }

    private fun setManualResistanceMinBpm(bpm: String) {
        manualResistanceMinBpm = bpm.toIntOrNull() ?: 0
        manualResistanceMinBpmMutableLiveData.value = bpm
    }

    private fun setManualResistanceMaxBpm(bpm: String) {
        manualResistanceMaxBpm = bpm.toIntOrNull() ?: 0
        manualResistanceMaxBpmMutableLiveData.value = bpm
    }

    /**
     * Recomputes heartRateBpmState from the new switch value and the current min/max. It does not
     * recompute the zone pairs; they stay as the last calculateBpm left them.
     */
    private fun setAutoCalculateHeartRateZonesSwitch(checked: Boolean) {
        autoCalculateHeartRateZonesChecked = checked
        autoCalculateHeartRateZonesMutableLiveData.value = checked
        heartRateBpmStateMutableLiveData.value = checked && isValid()
    }

    /**
     * Close ends the whole flow through closeFlow, while back (below) closes only this screen.
     * Each logs its own analytics event first.
     */
    fun onCloseClicked() {
        AnalyticsHelper.onHeartRateZonesClose()
        closeFlowMutableLiveData.call()
    }

    fun onBackClicked() {
        AnalyticsHelper.onHeartRateZonesBack()
        closeScreenMutableLiveData.call()
    }

    /**
     * Input that matches the current text is ignored, which keeps echoes from the view from
     * re-running calculateBpm. orEmpty treats an unset value as "", so entering "" before the user
     * loads is ignored too.
     */
    fun onMinBpmEntered(minBpm: String) {
        if (minBpm == minBpmMutableLiveData.value.orEmpty()) {
            return
        }
        setMinBpm(minBpm)
    }

    fun onMaxBpmEntered(maxBpm: String) {
        if (maxBpm == maxBpmMutableLiveData.value.orEmpty()) {
            return
        }
        setMaxBpm(maxBpm)
    }

    /**
     * Each manual handler applies the same unchanged-text check before calling its setter.
     */
    fun onManualRecoveryMinBpmEntered(bpm: String) {
        if (bpm == manualRecoveryMinBpmMutableLiveData.value.orEmpty()) {
            return
        }
        setManualRecoveryMinBpm(bpm)
    }

    fun onManualRecoveryMaxBpmEntered(bpm: String) {
        if (bpm == manualRecoveryMaxBpmMutableLiveData.value.orEmpty()) {
            return
        }
        setManualRecoveryMaxBpm(bpm)
    }

    fun onManualEnduranceMinBpmEntered(bpm: String) {
        if (bpm == manualEnduranceMinBpmMutableLiveData.value.orEmpty()) {
            return
        }
        setManualEnduranceMinBpm(bpm)
    }

    fun onManualEnduranceMaxBpmEntered(bpm: String) {
        if (bpm == manualEnduranceMaxBpmMutableLiveData.value.orEmpty()) {
            return
        }
        setManualEnduranceMaxBpm(bpm)
    }

    fun onManualIntensiveMinBpmEntered(bpm: String) {
        if (bpm == manualIntensiveMinBpmMutableLiveData.value.orEmpty()) {
            return
        }
        setManualIntensiveMinBpm(bpm)
    }

    fun onManualIntensiveMaxBpmEntered(bpm: String) {
        if (bpm == manualIntensiveMaxBpmMutableLiveData.value.orEmpty()) {
            return
        }
        setManualIntensiveMaxBpm(bpm)
    }

    fun onManualIntervalMinBpmEntered(bpm: String) {
        if (bpm == manualIntervalMinBpmMutableLiveData.value.orEmpty()) {
            return
        }
        setManualIntervalMinBpm(bpm)
    }

    fun onManualIntervalMaxBpmEntered(bpm: String) {
        if (bpm == manualIntervalMaxBpmMutableLiveData.value.orEmpty()) {
            return
        }
        setManualIntervalMaxBpm(bpm)
    }

    fun onManualResistanceMinBpmEntered(bpm: String) {
        if (bpm == manualResistanceMinBpmMutableLiveData.value.orEmpty()) {
            return
        }
        setManualResistanceMinBpm(bpm)
    }

    fun onManualResistanceMaxBpmEntered(bpm: String) {
        if (bpm == manualResistanceMaxBpmMutableLiveData.value.orEmpty()) {
            return
        }
        setManualResistanceMaxBpm(bpm)
    }

    /**
     * The switch state at click time decides the path. Values typed for the other mode are kept
     * but not saved.
     */
    fun onSaveClicked() {
        if (autoCalculateHeartRateZonesChecked) {
            updateHeartRateBpm()
        } else {
            updateManualHeartRateZones()
        }
    }

    /**
     * The info handlers only fire one-shot events; the view decides what to show.
     */
    fun onMinBpmInfoClicked() {
        showMinBpmInfoMutableLiveData.call()
    }

    fun onMaxBpmInfoClicked() {
        showMaxBpmInfoMutableLiveData.call()
    }

    /**
     * Toggling the switch only updates the mode and state flag. Neither path saves anything until
     * onSaveClicked.
     */
    fun onAutoCalculateHeartRateZonesSwitched(enabled: Boolean) {
        setAutoCalculateHeartRateZonesSwitch(enabled)
    }

    /**
     * The first three values come from the auto path in its check order. HEART_RATE_ZONES_INVALID
     * comes only from the manual path.
     */
    enum class Error {
        HEART_RATE_MIN_BPM_INVALID,
        HEART_RATE_MAX_BPM_INVALID,
        HEART_RATE_BPM_INVALID,
        HEART_RATE_ZONES_INVALID
    }

    /**
     * The factory returns a HeartRateViewModel whatever modelClass asks for, relying on an
     * unchecked cast.
     */
    class Factory(private val openedFromOtherSetting: Boolean) : ViewModelProvider.Factory {

        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return HeartRateViewModel(openedFromOtherSetting) as T
        }
    }
}
