package com.jalnevik.coincola.utils

import com.jalnevik.coincola.bean.pops.PopImageBean
import com.jalnevik.coincola.lib.utils.logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Keeps the popup and splash images on disk, so they show without waiting for the network.
 */
object ListUtils {

    private const val TAG = "cc-images"

    private val client by lazy { OkHttpClient() }

    /**
     * Downloads each item's image to its imageFile unless the file is there already. A failed
     * download leaves no file, so the next call tries it again.
     */
    suspend fun downloadImages(items: List<PopImageBean>?) = withContext(Dispatchers.IO) {
        for (item in items.orEmpty()) {
            if (item.image.isNullOrEmpty() || item.imageMd5.isNullOrEmpty()) continue
            val target = item.imageFile
            if (target.exists()) continue
            try {
                download(item.image, target)
            } catch (e: Exception) {
                Logger.w(TAG, "download %s failed: %s", item.image, e.message)
            }
        }
    }

    /**
     * Writes to a side file first, so an interrupted download never passes for the image.
     */
    private fun download(url: String, target: File) {
        val part = File(target.parentFile, target.name + ".part")
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP " + response.code)
            part.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        if (!part.renameTo(target)) part.delete()
    }
}
