package com.jalnevik.coincola.lib.utils

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * The app's folders: private ones under the files and cache dirs that initCacheDir records at start, the app's
 * external (still private) media folders, and the public ones.
 */
object PathManager {

    /**
     * Where GalleryUtil puts saved images in the shared collection (MediaStore RELATIVE_PATH).
     */
    const val GALLERY_DIRECTORY_PICTURES = "Pictures/CoinCola"

    private lateinit var root: File
    private lateinit var cacheRoot: File

    @JvmStatic
    fun initCacheDir(context: Context) {
        root = context.filesDir
        cacheRoot = context.cacheDir
    }

    private fun folder(parent: File, name: String): String = File(parent, name).apply { mkdirs() }.absolutePath

    /**
     * Downloaded config zips and their extracted JSON.
     */
    @JvmStatic
    fun getDownloadPath(): String = folder(root, "download")

    @JvmStatic
    fun getPopupsImageFolder(): String = folder(root, "popups")

    /**
     * Short-lived copies: picked files, screenshots, hybrid module zips.
     */
    @JvmStatic
    fun getTempPath(): String = folder(cacheRoot, "temp")

    /**
     * The day files of the log; UploadLogActivity lists them.
     */
    @JvmStatic
    fun getXlogDir(context: Context): String = folder(context.filesDir, "xlog")

    /**
     * The log's buffer, kept apart from the day files.
     */
    @JvmStatic
    fun getXlogCacheDir(context: Context): String = folder(context.cacheDir, "xlog")

    /**
     * Downloaded installers, in the app's external files (internal files when there is no external storage).
     */
    @JvmStatic
    fun getExternalPathDownloads(context: Context): String =
        (context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "downloads")).absolutePath

    /**
     * Photos taken or cropped in the app, in the app's external files (internal files when there is none).
     */
    @JvmStatic
    fun getExternalPathPhotos(context: Context): String =
        (context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(context.filesDir, "pictures")).absolutePath

    /**
     * The public camera folder, DCIM/Camera.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getCameraPath(): String =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").absolutePath
}
