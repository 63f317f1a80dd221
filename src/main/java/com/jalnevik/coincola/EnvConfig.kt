package com.jalnevik.coincola

import android.content.pm.ApplicationInfo
import com.jalnevik.coincola.lib.utils.Utils

/**
 * The build environment: whether this is a debuggable build, and the keys of the outside services.
 */
object EnvConfig {

    @JvmStatic
    fun isDebug(): Boolean = Utils.getContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    @JvmStatic
    fun getRongAppKey(): String = Utils.getContext().getString(R.string.rong_app_key)
}
