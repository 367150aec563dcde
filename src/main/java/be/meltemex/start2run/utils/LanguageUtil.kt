/*
 * Picks the app language from the device default locale, limited to a fixed list of language codes
 * and falling back to English. Because getUserLocales returns only the default locale, the
 * supported user locale is either that locale or null. Matching compares the language part only,
 * so a device set to fr_CA resolves to "fr".
 */
package be.meltemex.start2run.utils

import java.util.Locale

object LanguageUtil {

    private const val DEFAULT_LANGUAGE = "en"

    private val SUPPORTED_LANGUAGES = arrayOf("en", "fr", "nl", "de", "it", "pt", "gsw")

    fun getUserAppLanguage() : String {
        val locale = getSupportedUserLocale()
        return if (locale != null) {
            SUPPORTED_LANGUAGES.find { Locale(it).language == locale.language } ?: DEFAULT_LANGUAGE
        } else {
            DEFAULT_LANGUAGE
        }
    }

    fun getDefaultLanguage() : String {
        return DEFAULT_LANGUAGE
    }

    fun getLocaleLanguage() = getLocaleUsedInApp().language

    /**
     * "pt_BR" or "pt-BR" gives Locale("pt", "BR"), "nl" gives Locale("nl", ""), null gives
     * English, and any parts after the second are ignored.
     */
    fun getLocaleByLanguageCode(languageCode: String?): Locale {
        return languageCode?.split("_", "-")
            ?.let { Locale(it.getOrElse(0) { "" }, it.getOrElse(1) { "" }) }
            ?: Locale(DEFAULT_LANGUAGE)
    }

    fun isLocaleSupported(locale: Locale) = SUPPORTED_LANGUAGES.any { locale.language == Locale(it).language }

    /**
     * Taken from the default locale even when its language is not supported.
     */
    fun getLocaleCountry() = Locale.getDefault().country

    fun getSupportedUserLocale(): Locale? {
        val supportedLocales = SUPPORTED_LANGUAGES.map { Locale(it) }
        return getUserLocales().find { supportedLocales.any { locale -> it.language == locale.language }}
    }

    fun getUserLocales(): List<Locale> {
        val currentLocale =
            Locale.getDefault()
        val locales = mutableListOf<Locale>()
        locales.add(currentLocale)
        return locales
    }

    fun getLocaleUsedInApp() : Locale {
        return getSupportedUserLocale() ?: Locale(DEFAULT_LANGUAGE)
    }

}
