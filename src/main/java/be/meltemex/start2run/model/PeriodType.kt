package be.meltemex.start2run.model

import androidx.annotation.StringRes
import be.meltemex.start2run.R

/**
 * How the trainings of a scheme are grouped. headerRes names one group.
 */
enum class PeriodType(val apiValue: String, @StringRes val headerRes: Int) {
    WEEKLY("weekly", R.string.general_period_week)
}
