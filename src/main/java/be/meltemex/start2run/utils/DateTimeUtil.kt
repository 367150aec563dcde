/*
 * Converts between epoch milliseconds, the API's date strings, ISO 8601 period strings and display
 * strings. The display strings take their wording from ResourceProvider. Parsing returns 0 when
 * DateUtil yields no date, and formatApiDate and formatApiWayPointDate map 0 back to null, so a
 * missing date stays missing in both directions. parsePeriod produces a Period with weeks already
 * folded into days, and formatPeriod splits those days back into weeks and days for display.
 */
package be.meltemex.start2run.utils

import be.nextapps.core.util.DateUtil
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

object DateTimeUtil : Any() {

    private const val FORMAT_API = "yyyy-MM-dd'T'HH:mm:ssZZZZZ"
    private const val FORMAT_API_WAYPOINT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"
    private const val FORMAT_API_WITHOUT_TIME = "yyyy-MM-dd"
    private const val FORMAT_DATE = "dd/MM/yyyy"
    private const val FORMAT_TIME = "HH:mm"
    private const val FORMAT_CHALLENGE = "d MMM"
    /**
     * Both time formats zero-pad every field to two digits and are used with the default locale.
     */
    private const val FORMAT_TIME_WITHOUT_HOURS = "%02d:%02d"
    private const val FORMAT_TIME_WITH_HOURS = "%02d:%02d:%02d"

    /**
     * ISO 8601 Durations:
     * - P: designator identifying it as a period
     * - P 6M 5D
     *   P 6W
     *   P 1Y 2M 3W 4D
     */
    private val PATTERN_ISO8601_PERIOD =
        Pattern.compile("([-+]?)P(?:([-+]?[0-9]+)Y)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)W)?(?:([-+]?[0-9]+)D)?", Pattern.CASE_INSENSITIVE)


    /* PUBLIC */
    fun formatSecondsToShortMinutes(seconds: Int, shortestVersion: Boolean = false): String {
        // Whole minutes only, truncated: 119 seconds gives 1.
        val minutes = TimeUnit.SECONDS.toMinutes(seconds.toLong())
        val stringRes = if (shortestVersion) ResourceProvider.getMinutesShortestString() else ResourceProvider.getMinutesShortString()
        return String.format(stringRes, minutes)
    }

    fun formatSegmentTotalTime(totalSeconds: Int): String {
        val minutes = TimeUnit.SECONDS.toMinutes(totalSeconds.toLong())
        // Example: 150 seconds gives 2 minutes and 30 seconds and uses the minutes-seconds string,
        // while 120 seconds gives 0 leftover seconds and uses the minutes-only string.
        val seconds = totalSeconds.toLong() - TimeUnit.MINUTES.toSeconds(minutes)
        return if (seconds > 0) {
            String.format(ResourceProvider.getMinutesSecondsShortestString(), minutes, seconds)
        } else {
            String.format(ResourceProvider.getMinutesShortestString(), minutes)
        }
    }

    fun formatProfileRunTime(seconds: Int): String {
        val hours = TimeUnit.SECONDS.toHours(seconds.toLong())
        // Leftover seconds are dropped. 3700 seconds gives 1 hour and 1 minute, 3600 seconds gives
        // the hours-only string, and 1800 seconds gives 30 minutes.
        val remainingMinutes = TimeUnit.SECONDS.toMinutes(seconds.toLong() - TimeUnit.HOURS.toSeconds(hours))

        return if (hours == 0L) {
            String.format(ResourceProvider.getMinutesString(), remainingMinutes)
        }
        else if (remainingMinutes == 0L) {
            String.format(ResourceProvider.getHoursString(), hours)
        } else {
            String.format(ResourceProvider.getHoursMinutesShortString(), hours, remainingMinutes)
        }
    }

    fun formatElapsedTime(
        timeInSeconds: Long,
        showHours: Boolean
    ): String {
        // With showHours false, hours stay 0, so minutes can exceed 59: 3725 seconds gives "62:05"
        // instead of "01:02:05".
        val hours = if (showHours) TimeUnit.SECONDS.toHours(timeInSeconds) else 0L
        val minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds - TimeUnit.HOURS.toSeconds(hours))
        val seconds = (timeInSeconds - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes))
        return if (showHours) {
            String.format(
                Locale.getDefault(),
                FORMAT_TIME_WITH_HOURS,
                hours,
                minutes,
                seconds
            )
        } else {
            String.format(
                Locale.getDefault(),
                FORMAT_TIME_WITHOUT_HOURS,
                minutes,
                seconds
            )
        }
    }

    fun parseApiDate(formattedDate: String): Long {
        // A null result from DateUtil becomes 0, the value the format methods treat as no date.
        return DateUtil.stringToDate(formattedDate, FORMAT_API, null)?.time ?: 0
    }

    fun parseApiWayPointDate(formattedDate: String): Long {
        return DateUtil.stringToDate(formattedDate, FORMAT_API_WAYPOINT, null)?.time ?: 0
    }

    fun parseApiDateWithoutTime(formattedDate: String): Long {
        return DateUtil.stringToDate(formattedDate, FORMAT_API_WITHOUT_TIME, null)?.time ?: 0
    }

    fun parsePeriod(iso8601Period: String): Period {
        val m = PATTERN_ISO8601_PERIOD.matcher(iso8601Period)
        if (m.matches()) {
            var sign = 1
            // The leading sign multiplies every component, so "-P-2D" gives +2 days.
            if (m.group(1) != null && "-" == m.group(1)) {
                sign *= -1
            }
            val years = m.group(2)
            val months = m.group(3)
            val weeks = m.group(4)
            val days = m.group(5)
            // A bare "P" matches the pattern but has no components, so it falls through to the
            // zero Period.
            if (years != null || months != null || weeks != null || days != null) {
                val y = (years?.toIntOrNull() ?: 0) * sign
                val m = (months?.toIntOrNull() ?: 0) * sign
                val w = (weeks?.toIntOrNull() ?: 0) * sign
                val d = (days?.toIntOrNull() ?: 0) * sign
                // Weeks are folded into days: "P1Y2M3W4D" gives Period(days = 25, months = 2,
                // years = 1). A component too large for an Int becomes 0 through toIntOrNull.
                return Period(d + (w * 7), m, y)
            }
        }
        return Period(0,0,0)
    }
    data class Period(
        val days: Int,
        val months: Int,
        val years: Int
    )

    fun formatApiDate(millis: Long): String? {
        if (millis == 0L) return null // don't send 1970 dates to the API
        return DateUtil.dateToString(Date(millis), FORMAT_API, null)
    }

    fun formatApiWayPointDate(millis: Long): String? {
        if (millis == 0L) return null // don't send 1970 dates to the API
        return DateUtil.dateToString(Date(millis), FORMAT_API_WAYPOINT, null)
    }

    fun formatApiWithoutTime(millis: Long): String? {
        return DateUtil.dateToString(Date(millis), FORMAT_API_WITHOUT_TIME, null)
    }

    fun formatDate(millis: Long): String {
        return DateUtil.dateToString(Date(millis), FORMAT_DATE, null)
    }

    fun formatTime(millis: Long): String {
        return DateUtil.dateToString(Date(millis), FORMAT_TIME, null)
    }

    fun formatChatTime(millis: Long): String {
        // Format relative days
        val today = Calendar.getInstance()
        val yesterday = Calendar.getInstance()
        // Subtracting through Calendar rolls the year over, so on January 1 "yesterday" is
        // December 31 of the previous year.
        yesterday.add(Calendar.DAY_OF_YEAR, -1)
        val dateToFormat = Calendar.getInstance()
        dateToFormat.timeInMillis = millis

        val time = formatTime(millis)
        // Both year and day of year must match, so the same date in another year falls back to the
        // dd/MM/yyyy date.
        var day = if (dateToFormat.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            dateToFormat.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
        ) {
            ResourceProvider.getTodayString()
        } else if (dateToFormat.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
            dateToFormat.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
        ) {
            ResourceProvider.getYesterdayString()
        } else formatDate(millis)

        return "$day, $time"
    }

    fun formatChallengeDateSpan(startDateMillis: Long, endDateMillis: Long): String {
        // The challenge format has no year, so spans in different years show only day and month.
        val start = DateUtil.dateToString(Date(startDateMillis), FORMAT_CHALLENGE, null)
        val end = DateUtil.dateToString(Date(endDateMillis), FORMAT_CHALLENGE, null)
        return "$start - $end"
    }

    fun formatPeriod(
        period: Period?,
        withNumber: Boolean = true
    ): String {
        // Example: 25 days gives 3 weeks and 4 days. A null period gives all zeros and an empty
        // string.
        val days = (period?.days ?: 0) % 7
        val weeks = (period?.days ?: 0) / 7
        val months = period?.months ?: 0
        val years = period?.years ?: 0

        // Only positive parts are shown, so a negative period formats as an empty string.
        val daysString = if (days > 0) ResourceProvider.getPeriodDaysString(days, withNumber) else null
        val weeksString = if (weeks > 0) ResourceProvider.getPeriodWeeksString(weeks, withNumber) else null
        val monthsString = if (months > 0) ResourceProvider.getPeriodMonthsString(months, withNumber) else null
        val yearsString = if (years > 0) ResourceProvider.getPeriodYearsString(years, withNumber) else null

        // Parts are joined from largest to smallest unit, for example years, then months, weeks
        // and days.
        return listOfNotNull(
            yearsString,
            monthsString,
            weeksString,
            daysString
        ).joinToString(separator = ", ")
    }

    fun isLessThanTwoWeeksAgo(millis: Long): Boolean {
        // Both values are whole days since the epoch, truncated. A gap of exactly 14 days counts
        // as true, and a future timestamp gives a negative gap, which also returns true.
        val now = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis())
        val then = TimeUnit.MILLISECONDS.toDays(millis)
        return (now - then) <= 14
    }
}
