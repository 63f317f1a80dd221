package com.jalnevik.coincola.lib.utils

import android.app.Activity
import android.os.Build
import java.io.File

/**
 * Signs that the device is rooted or the process is hooked by a runtime patcher (Xposed, Substrate, Frida).
 */
object SystemHookLint {

    private val SU_PATHS = arrayOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
        "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su", "/system/app/Superuser.apk"
    )

    private val HOOK_PACKAGES = arrayOf(
        "de.robv.android.xposed.installer", "org.meowcat.edxposed.manager", "org.lsposed.manager",
        "com.saurik.substrate"
    )

    private val HOOK_CLASSES = arrayOf("de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS")

    private val HOOK_LIBRARIES = arrayOf("frida", "XposedBridge", "substrate", "libriru", "lspd")

    /**
     * A hook framework's manager app is installed, its classes are loaded in the process, or its libraries are mapped.
     */
    @JvmStatic
    fun isHooked(activity: Activity): Boolean {
        val pm = activity.packageManager
        if (HOOK_PACKAGES.any { runCatching { pm.getPackageInfo(it, 0) }.isSuccess }) return true
        if (HOOK_CLASSES.any { runCatching { Class.forName(it, false, ClassLoader.getSystemClassLoader()) }.isSuccess }) {
            return true
        }
        if (Throwable().stackTrace.any { it.className.startsWith("de.robv.android.xposed") }) return true
        val maps = runCatching { File("/proc/self/maps").readLines() }.getOrDefault(emptyList())
        return maps.any { line -> HOOK_LIBRARIES.any { line.contains(it) } }
    }

    /**
     * A test-keys build or an su binary on the device.
     */
    @JvmStatic
    fun isRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true || SU_PATHS.any { File(it).exists() }
}
