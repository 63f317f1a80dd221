package com.jalnevik.coincola.model.datastore

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Device-wide biometric settings: the platform switch, the switch of each business (LOGIN,
 * PAYMENT) per biometric identifier, and the identifier generated for each account. The platform
 * switch is on until the platform turns it off; the business switches are off until set.
 */
object AppDataStore {

    private val store by preferencesStore("app")

    private val platformBiometric = booleanPreferencesKey("platform_biometric")

    suspend fun isPlatformBiometricEnabled(): Boolean = store.read(platformBiometric) ?: true

    suspend fun setPlatformBiometricEnabled(enabled: Boolean) {
        store.write(platformBiometric, enabled)
    }

    suspend fun isBusinessBiometricEnabled(identifier: String, type: String): Boolean =
        store.read(booleanPreferencesKey("biometric_${type}_$identifier")) ?: false

    suspend fun setBusinessBiometric(identifier: String, type: String, enabled: Boolean) {
        store.write(booleanPreferencesKey("biometric_${type}_$identifier"), enabled)
    }

    suspend fun getStoredIdentifier(accountId: String): String? =
        store.read(stringPreferencesKey("identifier_$accountId"))

    suspend fun saveIdentifier(accountId: String, identifier: String) {
        store.write(stringPreferencesKey("identifier_$accountId"), identifier)
    }
}
