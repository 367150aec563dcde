package be.meltemex.start2run.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import be.meltemex.start2run.R
import be.meltemex.start2run.model.PeriodType
import java.util.Locale

/**
 * Convience object to get translated/formatted strings from resources.
 *
 */
object ResourceProvider {
    /**
     * Set only by init; any getter that runs before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var resources: Resources
    /**
     * Holds Resources built for non-default locales, keyed by the locale they were configured
     * with.
     */
    private val resourcesForLocale = mutableMapOf<Locale, Resources>()

    /**
     * Must run before any other member. The context is kept for the object's lifetime and is used
     * to build locale-specific contexts.
     */
    fun init(context: Context) {
        this.context = context
        resources = context.resources
    }

    fun getForcedUpdateTitle(username: String?): String {
        // A null or empty name falls back to the generic title, which takes no name argument.
        return if (username.isNullOrEmpty()) {
            resources.getString(R.string.forcedUpdate_titleGeneric)
        } else {
            resources.getString(R.string.forcedUpdate_title, username)
        }
    }

    fun getMinutesShortString(): String = resources.getString(R.string.general_minutes_short)

    fun getMinutesShortestString(): String = resources.getString(R.string.general_minutes_shortest)

    fun getMinutesSecondsShortestString(): String = resources.getString(R.string.general_minutes_seconds_shortest)

    fun getMinutesString(): String = resources.getString(R.string.general_minutes)

    fun getHoursMinutesShortString(): String = resources.getString(R.string.general_hours_minutes_short)

    fun getHoursString(): String = resources.getString(R.string.general_hours)

    fun getKilometersString(): String = resources.getString(R.string.general_kilometers)

    fun getMetersString(): String = resources.getString(R.string.general_meters)

    fun getKilometerPerHourString(): String = resources.getString(R.string.general_speed)

    /**
     * The same count picks the plural form and fills in the number, e.g. 5 selects the plural form
     * and is formatted as 5.
     */
    fun getSpeechIntervalString(interval: Int): String =
        resources.getQuantityString(R.plurals.speechInterval, interval, interval)

    fun getFreeRunTitleString(): String = resources.getString(R.string.runSession_freeRun_title)

    fun getTodayString(): String = resources.getString(R.string.general_label_today)

    fun getYesterdayString(): String = resources.getString(R.string.general_label_yesterday)

    fun getTermsLink(): String = resources.getString(R.string.general_link_terms)

    fun getPrivacyLink(): String = resources.getString(R.string.general_link_privacy)

    fun getTreadmillMoreInfoLink(): String = resources.getString(R.string.treadmill_moreInfoUrl)

    fun getAllArticlesLink(): String = resources.getString(R.string.articles_allArticlesUrl)

    fun getRunSessionDistanceTitleCompleted(): String = resources.getString(R.string.stopRun_alertDistance_titleAutoStop)

    fun getRunSessionDistanceTitleMightBeCompleted(): String = resources.getString(R.string.stopRun_alertDistance_titleManualStop)

    fun getRunSessionDistanceTitleNotCompleted(): String = resources.getString(R.string.stopRun_alertDistance_titleManualQuit)

    fun getRunSessionDistanceMessage(): String = resources.getString(R.string.stopRun_alertDistance_messageQuestion)

    fun getRunSessionDistanceMessageIndication(distance: String): String =
        resources.getString(R.string.stopRun_alertDistance_distanceIndication, distance)

    fun getStravaRedirectHost(): String = resources.getString(R.string.setting_stravaRedirectHost)


    /**
     * The header string comes from the resource id carried by the given PeriodType.
     */
    fun getPeriodHeader(periodType: PeriodType): String = resources.getString(periodType.headerRes)

    /**
     * Gets the string value for a period in days
     * @param days the amount of days in the period
     * @param withNumber the flag that indicates that the numerical value must be added for a period of 1,
     * otherwise is the word `day` used for a period of 1
     */
    fun getPeriodDaysString(days: Int, withNumber: Boolean): String {
        // Only a count of exactly 1 with withNumber false uses the bare singular word. Other
        // counts, including 0, negatives and 1 with withNumber, use the plural resource, with the
        // count passed as a string.
        return if (withNumber || days != 1) {
            resources.getQuantityString(R.plurals.general_period_days, days, days.toString())
        } else {
            resources.getString(R.string.general_period_day)
        }
    }

    /**
     * Gets the string value for a period in weeks
     * @param weeks the amount of weeks in the period
     * @param withNumber the flag that indicates that the numerical value must be added for a period of 1,
     * otherwise is the word `week` used for a period of 1
     */
    fun getPeriodWeeksString(weeks: Int, withNumber: Boolean): String {
        return if (withNumber || weeks != 1) {
            resources.getQuantityString(R.plurals.general_period_weeks, weeks, weeks.toString())
        } else {
            resources.getString(R.string.general_period_week)
        }
    }

    /**
     * Gets the string value for a period in months
     * @param months the amount of months in the period
     * @param withNumber the flag that indicates that the numerical value must be added for a period of 1,
     * otherwise is the word `month` used for a period of 1
     */
    fun getPeriodMonthsString(months: Int, withNumber: Boolean): String {
        return if (withNumber || months != 1) {
            resources.getQuantityString(R.plurals.general_period_months, months, months.toString())
        } else {
            resources.getString(R.string.general_period_month)
        }
    }

    /**
     * Gets the string value for a period in years
     * @param years the amount of years in the period
     * @param withNumber the flag that indicates that the numerical value must be added for a period of 1,
     * otherwise is the word `year` used for a period of 1
     */
    fun getPeriodYearsString(years: Int, withNumber: Boolean): String {
        return if (withNumber || years != 1) {
            resources.getQuantityString(R.plurals.general_period_years, years, years.toString())
        } else {
            resources.getString(R.string.general_period_year)
        }
    }

    fun getBpmString(): String = resources.getString(R.string.general_heartRate)

    // Webshop
    fun getLabelGetCodeString(locale: Locale? = null): String =
        getResources(locale).getString(R.string.promotion_buttonGetCode)

    fun getGoToWebshopString(locale: Locale? = null): String =
        getResources(locale).getString(R.string.memberBenefit_goToWebshop_button)

    fun getRevealCodeString(locale: Locale? = null): String =
        getResources(locale).getString(R.string.memberBenefit_revealCode_label)

    fun getCopyCodeString(locale: Locale? = null): String =
        getResources(locale).getString(R.string.memberBenefit_copyCode_button)


    /**
     * Gets the resources used to find translated values.
     * The given [locale] is a locale to be used to look up the resource strings. When it differs from the default
     * locale, resources for a generated configuration are used (and cached); a locale that is not supported by the app
     * is replaced by the locale currently used within the app.
     *
     * When no given [locale] or the default locale, this method returns the Resource Object, that is used for all the default translations used through the app.
     *
     */
    private fun getResources(locale: Locale?): Resources {
        // This local copy shadows the property and stays the shared instance for a null or default
        // locale.
        var resources = resources
        if (locale != null && locale != Locale.getDefault()) {
            // A cached entry is reused, so each configuration context is built once per cached
            // locale.
            resources = resourcesForLocale[locale] ?: run {
                // An unsupported locale is replaced by the locale currently used in the app.
                val supportedLocale = if (LanguageUtil.isLocaleSupported(locale)) locale else null
                val setTo = supportedLocale ?: LanguageUtil.getLocaleUsedInApp()
                // Copying the current configuration keeps every setting except the locale.
                val configuration = Configuration(resources.configuration).apply {
                    setLocale(setTo)
                }
                // This builds a separate context, so the shared context and resources stay
                // unchanged.
                context.createConfigurationContext(configuration)
                    .resources.also {
                        // The entry is stored under the resolved locale, not the requested one.
                        resourcesForLocale[setTo] = it
                    }
            }
        }
        return resources
    }


}
