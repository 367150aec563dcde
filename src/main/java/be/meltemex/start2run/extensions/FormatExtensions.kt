package be.meltemex.start2run.extensions

import android.os.Build
import android.text.Html

import be.meltemex.start2run.utils.ResourceProvider

import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * The same constant serves toImperial and toMetric, so the two invert each other.
 */
private const val ONE_MILE_IN_KILOMETER = 1.609344f

/**
 * Format the Float to a readable string with 1 decimal.
 */
fun Float?.formatOneDecimal(): String = DecimalFormat("0.0").apply { roundingMode = RoundingMode.DOWN }.format(this?.takeIf { it.isFinite() }?.toString()?.toBigDecimal() ?: this)

/**
 * Get the Float as readable string with kilometer/hour unit.
 */
fun Float.formatKilometerPerHour(): String = ResourceProvider.getKilometerPerHourString().format(this.toKilometerPerHour().formatOneDecimal())

/**
 * Convert the Int to either a readable string in meter or kilometer.
 */
fun Int.formatDistance(): String {
    val floatValue = this.toFloat()
    // Values below 1000 stay as whole metres, for example 999 is shown as 999 m.
    return if (floatValue < 1000f) {
        ResourceProvider.getMetersString().format(this.toString())
    } else {
        // formatOneDecimal rounds DOWN, so 1999 m gives 1.9 km and never 2.0.
        ResourceProvider.getKilometersString().format((floatValue / 1000).formatOneDecimal())
    }
}

/**
 * Convert a number range 0..99 to a 2 digit format string
 */
fun Int.formatNumber(): String = String.format("%02d", this)

/**
 * Get the Int as readable string with beats per minute unit.
 */
fun Int.formatBpm(): String = ResourceProvider.getBpmString().format(this)

/**
 * Convert a String with HTML tags to a formatted String
 */
fun String.fromHtml(): String {
    // FROM_HTML_MODE_LEGACY exists only from API 24; older devices use the deprecated one-argument
    // overload.
    return if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this).toString()
    }
}

/**
 * Convert a Float from Metric to Imperial.
 */
fun Float.toImperial(): Float = this / ONE_MILE_IN_KILOMETER

/**
 * Convert a Float from meter/second to kilometer/hour.
 */
fun Float.toKilometerPerHour(): Float = this * 3.6f

/**
 * Convert a Float from kilometer/hour to meter/second.
 */
fun Float.toMeterPerSecond(): Float = this / 3.6f

/**
 * Convert a Float from Imperial to Metric.
 */
fun Float.toMetric(): Float = this * ONE_MILE_IN_KILOMETER
