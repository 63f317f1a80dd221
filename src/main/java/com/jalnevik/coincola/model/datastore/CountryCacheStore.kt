package com.jalnevik.coincola.model.datastore

import com.fasterxml.jackson.core.type.TypeReference
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer

/**
 * The country lists last loaded per scene and language; the key is "<scene>_<language>".
 */
object CountryCacheStore {

    private val store by preferencesStore("country_cache")

    suspend fun getCountries(key: String): List<CountryContainer>? =
        store.readJson(key, object : TypeReference<List<CountryContainer>>() {})

    suspend fun saveCountries(key: String, countries: List<CountryContainer>) {
        store.writeJson(key, countries)
    }
}
