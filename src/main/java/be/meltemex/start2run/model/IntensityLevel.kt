/*
 * Enumerates run intensity levels, each tying an API string and a database string to a title, a
 * color, a horizontal and a vertical icon, a default speed in km/h, and whether heart rate
 * applies. WALKING and JOGGING are the only levels with heart rate unsupported.
 */
package be.meltemex.start2run.model

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import be.meltemex.start2run.R

enum class IntensityLevel(
        val apiValue: String,
        val databaseValue: String,
        @StringRes val titleRes: Int,
        @ColorRes val colorRes: Int,
        @DrawableRes val iconRes: Int,
        @DrawableRes val iconResVertival: Int,
        val defaultSpeedKmH: Float,
        val isHeartRateSupported: Boolean
) {
    /**
     * WALKING reuses RECOVERY's icons, and JOGGING reuses ENDURANCE's icons, so only color and
     * title tell each pair apart.
     */
    WALKING(
            "walking",
            "walking",
            R.string.intensity_walking,
            R.color.run_walking,
            R.drawable.ic_run_recovery,
            R.drawable.ic_runtype_recovery_vertical,
            4.5f,
            false
    ),
    JOGGING(
            "jogging",
            "jogging",
            R.string.intensity_jogging,
            R.color.run_jogging,
            R.drawable.ic_run_endurance,
            R.drawable.ic_runtype_endurance_vertical,
            7.5f,
            false
    ),
    /**
     * RECOVERY's default of 6.0 km/h is lower than JOGGING's 7.5 km/h even though it is declared
     * after it, so default speed does not follow declaration order.
     */
    RECOVERY
    (
            "recovery",
            "recovery",
            R.string.intensity_recovery,
            R.color.run_recovery,
            R.drawable.ic_run_recovery,
            R.drawable.ic_runtype_recovery_vertical,
            6.0f,
            true
    ),
    /**
     * ENDURANCE is stored and sent as "extensive", not as its constant name, so a lookup by name()
     * would not find it; match on apiValue or databaseValue instead.
     */
    ENDURANCE(
            "extensive",
            "extensive",
            R.string.intensity_extensive,
            R.color.run_endurance,
            R.drawable.ic_run_endurance,
            R.drawable.ic_runtype_endurance_vertical,
            7.5f,
            true
    ),
    INTENSIVE(
            "intensive",
            "intensive",
            R.string.intensity_intensive,
            R.color.run_intensive,
            R.drawable.ic_run_intensive,
            R.drawable.ic_runtype_intensive_vertical,
            8f,
            true
    ),
    INTERVAL(
            "interval",
            "interval",
            R.string.intensity_interval,
            R.color.run_interval,
            R.drawable.ic_run_interval,
            R.drawable.ic_runtype_interval_vertical,
            8.5f,
            true
    ),
    /**
     * RESISTANCE has the highest default speed at 9 km/h, and INTENSIVE through RESISTANCE rise by
     * 0.5 km/h each.
     */
    RESISTANCE(
            "resistance",
            "resistance",
            R.string.intensity_resistance,
            R.color.run_resistance,
            R.drawable.ic_run_resistance,
            R.drawable.ic_runtype_resistance_vertical,
            9f,
            true
    );
}
