package com.jalnevik.coincola.lib.share

import android.content.Context
import java.io.File

/**
 * The folder of images fetched or drawn for sharing, in the cache dir where the FileProvider can hand them to other
 * apps. Each activity's end clears what has been there a while, so files stay while a share is under way.
 */
class ShareFileManager private constructor() {

    private var dir: File? = null

    fun init(context: Context) {
        dir = File(context.cacheDir, "share").apply { mkdirs() }
    }

    fun getDir(): String = dir!!.apply { mkdirs() }.absolutePath

    /**
     * Deletes the files that were last written more than [KEEP_MS] ago.
     */
    fun clear() {
        val deadline = System.currentTimeMillis() - KEEP_MS
        dir?.listFiles()?.filter { it.lastModified() < deadline }?.forEach { it.deleteRecursively() }
    }

    companion object {
        private const val KEEP_MS = 10 * 60 * 1000L
        private val instance = ShareFileManager()

        @JvmStatic
        fun getInstance(): ShareFileManager = instance
    }
}
