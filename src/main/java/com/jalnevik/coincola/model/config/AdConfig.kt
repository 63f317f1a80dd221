package com.jalnevik.coincola.model.config

/**
 * The platform maintenance switch: while it is on, the app opens the maintenance page instead of
 * its screens. start and end are millisecond times.
 */
class AdConfig(private val local: LocalConfig) {

    fun isRedirectEnabled(): Boolean {
        val maintenance = local.platform?.maintenance ?: return false
        return maintenance.enabled && System.currentTimeMillis() in maintenance.start..maintenance.end
    }

    /**
     * The mainland page for a language-country ending in CN ("zh-CN"), the overseas page otherwise.
     */
    fun getRedirectUrl(country: String?): String? {
        val maintenance = local.platform?.maintenance ?: return null
        return if (country?.endsWith("CN", ignoreCase = true) == true) maintenance.mainland_url else maintenance.oversea_url
    }
}
