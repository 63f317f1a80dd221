/*
 * Stores each list as JSON through readJson and writeJson, keyed by scene and language.
 */
package com.jalnevik.coincola.model.datastore

import com.fasterxml.jackson.core.type.TypeReference
import com.jalnevik.coincola.bean.otc.advertise.CurrencyBean

/**
 * The fiat currencies last loaded per scene and language.
 */
object CurrencyDataStore {

    private val store by preferencesStore("currency_cache")

    /**
     * The key is scene, an underscore, then language; null when none is saved or the saved JSON no
     * longer parses.
     */
    suspend fun getCurrencyList(scene: String, language: String): List<CurrencyBean>? =
        store.readJson("${scene}_$language", object : TypeReference<List<CurrencyBean>>() {})

    suspend fun saveCurrencyList(scene: String, language: String, currencies: List<CurrencyBean>) {
        store.writeJson("${scene}_$language", currencies)
    }
}
