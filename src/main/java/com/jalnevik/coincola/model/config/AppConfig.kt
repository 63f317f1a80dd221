package com.jalnevik.coincola.model.config

import android.content.Intent
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.utils.BroadcastUtils

/**
 * The app's configuration: the remote config (wallet coins and exchange symbols) and the platform
 * config (localConfig) that UpdateConfigWorker fetches and stores, with the views callers read.
 * The first successful load of the remote config makes the config initialized and sends the local
 * broadcast "broadcast_config_initialized" that the splash screen waits for.
 */
class AppConfig private constructor() {

    @Volatile
    private var initialized = false

    val localConfig = LocalConfig()

    val remoteConfig = RemoteConfig { onRemoteConfigLoaded() }

    /**
     * The red-packet limits.
     */
    val adConfigProvider = AdConfigProvider(localConfig)

    private val tradeConfig = TradeConfig(localConfig)

    private val adConfig = AdConfig(localConfig)

    /**
     * Per-currency settings such as the coin icon.
     */
    fun getCurrencyConfig(): RemoteConfig = remoteConfig

    /**
     * The payment windows of ads.
     */
    fun tradeConfig(): TradeConfig = tradeConfig

    /**
     * The maintenance redirect.
     */
    fun adConfig(): AdConfig = adConfig

    /**
     * True once a remote config has been loaded, from the saved file or from the backend.
     */
    fun isInitialized(): Boolean = initialized

    private fun onRemoteConfigLoaded() {
        if (initialized) return
        initialized = true
        BroadcastUtils.send(Utils.getContext(), Intent(ACTION_INITIALIZED))
    }

    companion object {
        const val ACTION_INITIALIZED = "broadcast_config_initialized"

        @JvmStatic
        val instance: AppConfig by lazy { AppConfig() }
    }
}
