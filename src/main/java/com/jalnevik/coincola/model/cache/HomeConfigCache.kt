package com.jalnevik.coincola.model.cache

import android.content.Intent
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.fasterxml.jackson.core.type.TypeReference
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.datastore.preferencesStore
import com.jalnevik.coincola.model.datastore.readJson
import com.jalnevik.coincola.model.datastore.writeJson
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.others.HomeConfigResponse
import com.jalnevik.coincola.model.repository.require
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.utils.BroadcastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The home screen's config (banners, entries, school and report links) in the app's language: the
 * last one loaded, kept across starts. refresh() loads it again and, when it arrives, sends the
 * local broadcast "broadcast_banner_changed" the home screen redraws on.
 */
class HomeConfigCache private constructor() {

    private val store by preferencesStore("home_config")

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var config: HomeConfigResponse? = null

    fun refresh() {
        scope.launch {
            try {
                val fresh = RetrofitClient.instance.webKTApi.getHomeConfig(LocaleUtils.getApiLanguage()).require()
                config = fresh
                store.writeJson(KEY, fresh)
                BroadcastUtils.send(Utils.getContext(), Intent("broadcast_banner_changed"))
            } catch (e: Exception) {
                Logger.e("cc-home", "home config failed: %s", e.message)
            }
        }
    }

    /**
     * The config loaded last, or null before any.
     */
    suspend fun getHomeConfig(): HomeConfigResponse? =
        config ?: store.readJson(KEY, object : TypeReference<HomeConfigResponse>() {})?.also { config = it }

    /**
     * Forgets the config, e.g. when the language changes.
     */
    fun clear() {
        config = null
        scope.launch { store.edit { it.remove(stringPreferencesKey(KEY)) } }
    }

    companion object {
        private const val KEY = "home_config"

        @JvmStatic
        val instance: HomeConfigCache by lazy { HomeConfigCache() }
    }
}
