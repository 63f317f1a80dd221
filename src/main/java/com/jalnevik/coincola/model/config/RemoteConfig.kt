package com.jalnevik.coincola.model.config

import com.jalnevik.coincola.bean.config.RemoteConfigBean
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.support.JsonUtils
import java.io.File

/**
 * The remote config (GET asset-info) as last saved to fileName; empty until load succeeds.
 */
class RemoteConfig {

    val fileName = "remote_config.json"

    @Volatile
    var bean: RemoteConfigBean? = null
        private set

    fun load(file: File) {
        try {
            bean = JsonUtils.mapper.readValue(file, RemoteConfigBean::class.java)
        } catch (e: Exception) {
            Logger.e("cc-config", "load %s failed: %s", file.name, e.message)
        }
    }

    /**
     * The coin's icon from the wallet config, or "" when the coin is unknown.
     */
    fun getIconUrl(coin: String?): String = bean?.wallet?.coins?.get(coin)?.icon ?: ""
}
