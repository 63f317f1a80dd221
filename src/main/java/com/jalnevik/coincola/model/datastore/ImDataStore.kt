package com.jalnevik.coincola.model.datastore

import androidx.datastore.preferences.core.longPreferencesKey

/**
 * When each trade was ordered from this device.
 */
object ImDataStore {

    private val store by preferencesStore("im")

    suspend fun markOrderCreated(tradeId: String, timeMillis: Long) {
        store.write(longPreferencesKey("order_created_$tradeId"), timeMillis)
    }
}
