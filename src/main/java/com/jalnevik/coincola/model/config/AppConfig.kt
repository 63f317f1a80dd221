package com.jalnevik.coincola.model.config

/**
 * The app's configuration: the remote config (wallet coins and exchange symbols) that
 * UpdateConfigWorker fetches and stores.
 */
class AppConfig private constructor() {

    val remoteConfig = RemoteConfig()

    /**
     * Per-currency settings such as the coin icon.
     */
    fun getCurrencyConfig(): RemoteConfig = remoteConfig

    companion object {
        @JvmStatic
        val instance: AppConfig by lazy { AppConfig() }
    }
}
