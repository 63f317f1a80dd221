package com.jalnevik.coincola.lib.utils

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest

/**
 * File checks and hand-over to other apps.
 */
object FileUtils {

    /**
     * The FileProvider that shares the app's files, as the manifest declares it.
     */
    private const val FILE_PROVIDER_AUTHORITY = "com.yptech.colapro.fileprovider"

    /**
     * The MD5 of the file's bytes in lowercase hex, null when it can't be read.
     */
    @JvmStatic
    fun getFileMD5(file: File): String? = try {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    }

    /**
     * A content Uri for the file that another app (camera, installer) may be granted.
     */
    @JvmStatic
    fun fileToUri(context: Context, file: File): Uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)

    /**
     * Deletes a file or a folder with all it holds; true when nothing is left, false for no file.
     */
    @JvmStatic
    fun delete(file: File?): Boolean = file != null && (!file.exists() || file.deleteRecursively())
}
