package com.jalnevik.coincola.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.jalnevik.coincola.lib.utils.Utils
import java.io.File
import java.io.IOException

/**
 * Reads what a content or file uri points at.
 */
object UriUtils {

    /**
     * Copies the uri's content into dest and returns dest.
     */
    fun copyToFile(uri: Uri, dest: File): File {
        val input = Utils.getContext().contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("cannot read $uri")
        input.use { src -> dest.outputStream().use { src.copyTo(it) } }
        return dest
    }

    /**
     * The uri's content, or null without a uri or when it cannot be opened.
     */
    fun readBytes(uri: Uri?): ByteArray? {
        if (uri == null) return null
        return try {
            Utils.getContext().contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * The name the provider gives the uri's content, else the last segment of its path.
     */
    fun getFileName(ctx: Context, uri: Uri): String {
        if (uri.scheme == "content") {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val name = cursor.getString(0)
                    if (!name.isNullOrEmpty()) return name
                }
            }
        }
        return uri.lastPathSegment?.substringAfterLast('/') ?: uri.toString()
    }
}
