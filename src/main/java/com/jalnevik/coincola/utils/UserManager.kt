package com.jalnevik.coincola.utils

import com.jalnevik.coincola.bean.other.LocationBean
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.model.datastore.CountryCacheStore
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.LocaleUtils
import device.DeviceUtils

/**
 * Where the user is, by the IP location, and the countries that location is matched against.
 */
object UserManager {

    /**
     * The countries with their phone codes, as the sign-up screen lists them.
     */
    private const val COUNTRY_SCENE = "REGISTER"

    @Volatile
    private var countries: List<CountryContainer>? = null

    /**
     * The saved IP location; before one is saved, a location with no country (empty codes, which
     * the sign-in and sign-up pages take as none chosen yet).
     */
    @JvmStatic
    fun getLocation(): LocationBean = DeviceUtils.getLocation() ?: LocationBean().apply {
        country_code = ""
        country_phone_code = ""
    }

    /**
     * The country of an ISO code ("SG", "hk") with its phone code, or null for a code the list
     * does not hold. The list comes from the cache of the app's language, else from the server,
     * and is then kept; a refusal throws ApiResponseException.
     */
    suspend fun parseCountryContainer(isoCode: String): CountryContainer? {
        val list = countries ?: loadCountries().also { countries = it }
        return list.firstOrNull { it.code.equals(isoCode.trim(), ignoreCase = true) }
    }

    /**
     * Drops the kept country list, whose names are in the old language.
     */
    @JvmStatic
    fun clear() {
        countries = null
    }

    private suspend fun loadCountries(): List<CountryContainer> {
        val key = COUNTRY_SCENE + "_" + LocaleUtils.getLanguage()
        CountryCacheStore.getCountries(key)?.takeIf { it.isNotEmpty() }?.let { return it }
        val response = RetrofitClient.instance.kycApi.getCountryCode(COUNTRY_SCENE)
        if (!response.success) throw ApiResponseException(response)
        val list = response.data?.country_codes.orEmpty()
        if (list.isNotEmpty()) CountryCacheStore.saveCountries(key, list)
        return list
    }
}
