package com.jalnevik.coincola.support

import android.content.Context
import android.content.res.Configuration
import com.jalnevik.coincola.lib.utils.Utils
import java.util.Locale

/**
 * The app's language, chosen on the language screen and kept in preferences. The codes are the
 * app's own ("en", "cn", "hk", "kr", "es", "sk"); without a saved choice the device language picks
 * the closest one.
 */
object LocaleUtils {

    private const val PREFS = "locale"
    private const val KEY_LANGUAGE = "language"

    private val locales = linkedMapOf(
        "en" to Locale.ENGLISH,
        "cn" to Locale.SIMPLIFIED_CHINESE,
        "hk" to Locale.TRADITIONAL_CHINESE,
        "kr" to Locale.KOREA,
        "es" to Locale("es"),
        "sk" to Locale("sk")
    )

    private val languageCountries = mapOf(
        "en" to "en-US", "cn" to "zh-CN", "hk" to "zh-HK", "kr" to "ko-KR", "es" to "es-ES", "sk" to "sk-SK"
    )

    /**
     * The server's code for each app language.
     */
    private val apiLanguages = mapOf(
        "en" to "en", "cn" to "zh-CN", "hk" to "zh-HK", "kr" to "ko", "es" to "es", "sk" to "sk"
    )

    @JvmStatic
    fun saveLanguage(context: Context, language: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply()
    }

    @JvmStatic
    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
            ?: systemLanguage()

    /**
     * The language of the application context.
     */
    @JvmStatic
    fun getLanguage(): String = getLanguage(Utils.getContext())

    /**
     * The language with its country, as the platform config keys its share links ("en-US", "zh-CN").
     */
    @JvmStatic
    fun getLanguageCountry(context: Context): String = languageCountries[getLanguage(context)] ?: "en-US"

    @JvmStatic
    fun isChinese(context: Context): Boolean = getLanguage(context) == "cn" || getLanguage(context) == "hk"

    @JvmStatic
    fun isTraditionalChinese(context: Context): Boolean = getLanguage(context) == "hk"

    /**
     * The account type the sign-in and sign-up pages start on: MOBILE in mainland China (by the
     * country code, else by the app language), EMAIL elsewhere.
     */
    @JvmStatic
    fun getLoginType(context: Context, countryCode: String?): String =
        if (countryCode == "CN" || countryCode.isNullOrEmpty() && getLanguage(context) == "cn") "MOBILE" else "EMAIL"

    @JvmStatic
    fun getLocale(context: Context): Locale = locales[getLanguage(context)] ?: Locale.ENGLISH

    /**
     * The app language's BCP 47 tag, e.g. "en" or "zh-HK".
     */
    @JvmStatic
    fun getLanguageTag(): String = getLocale(Utils.getContext()).toLanguageTag()

    @JvmStatic
    fun getApiLanguage(): String = apiLanguages[getLanguage()] ?: "en"

    /**
     * Sets the locale on the context's resources and as the process default.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun applyLocale(context: Context, locale: Locale) {
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /**
     * A context whose resources use the saved language.
     */
    @JvmStatic
    fun wrapContext(context: Context): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(getLocale(context))
        return context.createConfigurationContext(configuration)
    }

    private fun systemLanguage(): String {
        val system = Locale.getDefault()
        return when {
            system.language == "zh" && (system.country == "CN" || system.script == "Hans") -> "cn"
            system.language == "zh" -> "hk"
            system.language == "ko" -> "kr"
            locales.containsKey(system.language) -> system.language
            else -> "en"
        }
    }
}
