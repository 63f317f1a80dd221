package com.jalnevik.coincola.lib.utils

import android.content.Context
import java.io.File

/**
 * The app's private folders, under the files dir that initCacheDir records at start.
 */
object PathManager {

    private lateinit var root: File

    @JvmStatic
    fun initCacheDir(context: Context) {
        root = context.filesDir
    }

    private fun folder(name: String): String = File(root, name).apply { mkdirs() }.absolutePath

    /**
     * Downloaded config zips and their extracted JSON.
     */
    @JvmStatic
    fun getDownloadPath(): String = folder("download")

    @JvmStatic
    fun getPopupsImageFolder(): String = folder("popups")
}
