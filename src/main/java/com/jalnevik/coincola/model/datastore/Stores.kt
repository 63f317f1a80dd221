/*
 * Opens a named preferences store lazily and reads or writes single keys on it; the JSON helpers
 * build on these, keeping any value as a Jackson string under a string key, so callers store lists
 * and beans without keys of their own.
 */
package com.jalnevik.coincola.model.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.fasterxml.jackson.core.type.TypeReference
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.support.JsonUtils
import kotlinx.coroutines.flow.first

/**
 * The preferences file of one store, in the app's datastore folder.
 */
internal fun preferencesStore(name: String): Lazy<DataStore<Preferences>> = lazy {
    // Utils.getContext() is only reached once the store is first used, not when the delegate is
    // declared.
    PreferenceDataStoreFactory.create { Utils.getContext().preferencesDataStoreFile(name) }
}

/**
 * Takes the store's current snapshot once; null when the key is absent.
 */
internal suspend fun <T> DataStore<Preferences>.read(key: Preferences.Key<T>): T? = data.first()[key]

internal suspend fun <T> DataStore<Preferences>.write(key: Preferences.Key<T>, value: T) {
    edit { it[key] = value }
}

/**
 * A value kept as JSON under key; null when absent or no longer readable.
 */
internal suspend fun <T> DataStore<Preferences>.readJson(key: String, type: TypeReference<T>): T? {
    val json = read(stringPreferencesKey(key)) ?: return null
    return try {
        JsonUtils.mapper.readValue(json, type)
    } catch (e: Exception) {
        Logger.e("cc-store", "read %s failed: %s", key, e.message)
        null
    }
}

internal suspend fun DataStore<Preferences>.writeJson(key: String, value: Any) {
    // When toJson gives null, nothing is written and the old value stays.
    JsonUtils.toJson(value)?.let { write(stringPreferencesKey(key), it) }
}
