/*
 * Works out heart-rate bounds per intensity level for the user, using ten manually stored zone
 * values only when all are non-zero and otherwise computing them from the stored resting and
 * maximum rates. Computed bounds follow the heart-rate-reserve form rest + (max − rest) ×
 * fraction, and adjacent zones share a fraction so each zone's minimum lands one beat above the
 * previous zone's maximum. A result of 0 means no usable value.
 */
package be.meltemex.start2run.utils

import be.meltemex.start2run.model.IntensityLevel

object HeartZonesUtil {

    /**
     * With manual zones this spans the RECOVERY minimum to the RESISTANCE maximum; otherwise it is
     * the raw stored resting rate, not the computed RECOVERY minimum.
     */
    fun getMinHeartRateForUser() : Int {
        return if (hasUserSetManualHeartRate()) {
            PreferencesHelper.getUserHeartRateMinForIntensityLevel(IntensityLevel.RECOVERY)
        } else {
            PreferencesHelper.getUserHeartRateMin()
        }
    }

    fun getMaxHeartRateForUser(): Int {
        return if (hasUserSetManualHeartRate()) {
            PreferencesHelper.getUserHeartRateMaxForIntensityLevel(IntensityLevel.RESISTANCE)
        } else {
            PreferencesHelper.getUserHeartRateMax()
        }
    }

    fun getMinHeartRateForUser(intensityLevel: IntensityLevel) : Int {
        return if (hasUserSetManualHeartRate()) {
            PreferencesHelper.getUserHeartRateMinForIntensityLevel(intensityLevel)
        } else {
            calculateMinHeartRateForUser(intensityLevel, PreferencesHelper.getUserHeartRateMin(),
                PreferencesHelper.getUserHeartRateMax())
        }
    }

    /**
     * Example with rest 60 and max 190 (reserve 130): RECOVERY 130×0.55+60 = 131.5 → 131;
     * ENDURANCE 130×0.69+61 = 150.7 → 150, one above RECOVERY's maximum of 149. toInt truncates,
     * and 0 is returned when either rate is not positive or the level does not support heart rate.
     */
    fun calculateMinHeartRateForUser(intensityLevel: IntensityLevel, restHeartRate: Int, maxHeartRate: Int) : Int {
        // Min heart rate is max of previous intensity
        return if (maxHeartRate > 0 && restHeartRate > 0 && intensityLevel.isHeartRateSupported) {
            when (intensityLevel) {
                IntensityLevel.ENDURANCE -> ((maxHeartRate - restHeartRate) * 0.69 + restHeartRate + 1).toInt()
                IntensityLevel.INTENSIVE -> ((maxHeartRate - restHeartRate) * 0.74 + restHeartRate + 1).toInt()
                IntensityLevel.INTERVAL -> ((maxHeartRate - restHeartRate) * 0.84 + restHeartRate + 1).toInt()
                IntensityLevel.RESISTANCE -> ((maxHeartRate - restHeartRate) * 0.9 + restHeartRate + 1).toInt()
                IntensityLevel.RECOVERY -> ((maxHeartRate - restHeartRate) * 0.55 + restHeartRate).toInt()
                else -> 0
            }
        } else {
            0
        }
    }

    fun getMaxHeartRateForUser(intensityLevel: IntensityLevel): Int {
        return if (hasUserSetManualHeartRate()) {
            PreferencesHelper.getUserHeartRateMaxForIntensityLevel(intensityLevel)
        } else {
            calculateMaxHeartRateForUser(intensityLevel, PreferencesHelper.getUserHeartRateMin(),
                PreferencesHelper.getUserHeartRateMax())
        }
    }

    /**
     * With rest 60 and max 190, INTERVAL gives 130×0.9+60 = 177, RESISTANCE's minimum is 178 and
     * its maximum is the max rate itself, 190.
     */
    fun calculateMaxHeartRateForUser(intensityLevel: IntensityLevel, restHeartRate: Int, maxHeartRate: Int) : Int {
        return if (maxHeartRate > 0 && restHeartRate > 0 && intensityLevel.isHeartRateSupported) {
            when (intensityLevel) {
                IntensityLevel.RECOVERY -> ((maxHeartRate - restHeartRate) * 0.69 + restHeartRate).toInt()
                IntensityLevel.ENDURANCE -> ((maxHeartRate - restHeartRate) * 0.74 + restHeartRate).toInt()
                IntensityLevel.INTENSIVE -> ((maxHeartRate - restHeartRate) * 0.84 + restHeartRate).toInt()
                IntensityLevel.INTERVAL -> ((maxHeartRate - restHeartRate) * 0.9 + restHeartRate).toInt()
                IntensityLevel.RESISTANCE -> maxHeartRate
                else -> 0
            }
        } else {
            0
        }
    }

    /**
     * True when either the full manual zone set exists or both the resting and maximum rates are
     * non-zero.
     */
    fun hasUserSetHeartRate() : Boolean {
        return hasUserSetManualHeartRate() ||
                (PreferencesHelper.getUserHeartRateMin() != 0 && PreferencesHelper.getUserHeartRateMax() != 0)
    }

    /**
     * A single zero among the ten values makes every level fall back to calculated bounds.
     */
    fun hasUserSetManualHeartRate(): Boolean {
        return PreferencesHelper.getUserHeartRateMinForIntensityLevel(IntensityLevel.RECOVERY) != 0
                && PreferencesHelper.getUserHeartRateMaxForIntensityLevel(IntensityLevel.RECOVERY) != 0
                && PreferencesHelper.getUserHeartRateMinForIntensityLevel(IntensityLevel.ENDURANCE) != 0
                && PreferencesHelper.getUserHeartRateMaxForIntensityLevel(IntensityLevel.ENDURANCE) != 0
                && PreferencesHelper.getUserHeartRateMinForIntensityLevel(IntensityLevel.INTENSIVE) != 0
                && PreferencesHelper.getUserHeartRateMaxForIntensityLevel(IntensityLevel.INTENSIVE) != 0
                && PreferencesHelper.getUserHeartRateMinForIntensityLevel(IntensityLevel.INTERVAL) != 0
                && PreferencesHelper.getUserHeartRateMaxForIntensityLevel(IntensityLevel.INTERVAL) != 0
                && PreferencesHelper.getUserHeartRateMinForIntensityLevel(IntensityLevel.RESISTANCE) != 0
                && PreferencesHelper.getUserHeartRateMaxForIntensityLevel(IntensityLevel.RESISTANCE) != 0
    }

}
