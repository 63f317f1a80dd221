package com.jalnevik.coincola.lib.utils

import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

/**
 * The installed app's version and distribution channel.
 */
object AppUtils {

    private fun packageInfo() = Utils.getContext().let { it.packageManager.getPackageInfo(it.packageName, 0) }

    @JvmStatic
    fun getVersionName(): String = packageInfo().versionName ?: ""

    @JvmStatic
    fun getVersionCode(): Int = PackageInfoCompat.getLongVersionCode(packageInfo()).toInt()

    /**
     * The store the build was made for: the manifest's CHANNEL meta-data, null when it has none.
     */
    @JvmStatic
    fun getChannel(): String? = Utils.getContext().let {
        it.packageManager.getApplicationInfo(it.packageName, PackageManager.GET_META_DATA).metaData?.getString("CHANNEL")
    }
}
