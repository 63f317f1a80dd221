package com.jalnevik.coincola

import com.jalnevik.coincola.lib.utils.Utils

/**
 * Where the app's server is. The API root is the string resource api_base_url; the JVM system
 * property coincola.base_url overrides it, so the tests and a start command can point the app at
 * the backend stand-in.
 */
object ActivityContentHelper {

    /**
     * The API root, ending in "/".
     */
    @JvmStatic
    fun baseUrl(): String =
        System.getProperty("coincola.base_url") ?: Utils.getContext().getString(R.string.api_base_url)
}
