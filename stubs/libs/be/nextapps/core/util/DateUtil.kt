// Stand-in for be.nextapps.core (the app maker's own library, not available): formats and parses dates with a
// SimpleDateFormat pattern, in the given locale or the default one. Written from the app's callers.
package be.nextapps.core.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {

    fun dateToString(date: Date, format: String, locale: Locale?): String = formatter(format, locale).format(date)

    /** Null when the text does not match the pattern. */
    fun stringToDate(text: String, format: String, locale: Locale?): Date? =
        try {
            formatter(format, locale).parse(text)
        } catch (e: ParseException) {
            null
        }

    // ZZZZZ means an ISO 8601 offset ("+01:00" or "Z") on Android; the JVM's SimpleDateFormat spells that XXX.
    private fun formatter(format: String, locale: Locale?) =
        SimpleDateFormat(format.replace("ZZZZZ", "XXX"), locale ?: Locale.getDefault())
}
