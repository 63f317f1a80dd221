package com.jalnevik.coincola.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.jalnevik.coincola.lib.utils.GalleryUtil
import com.jalnevik.coincola.lib.utils.Utils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * Turns picked images into JPEG files small enough to upload, and saves made images to the gallery.
 */
object ListPartitioner {

    /**
     * Saves the image to the gallery under name; throws when the gallery takes none.
     */
    fun saveBitmap(bitmap: Bitmap, context: Context, name: String): Uri =
        GalleryUtil.insertImageToGallery(context, name, bitmap) ?: throw IOException("The image was not saved: $name")

    /**
     * One file per uri, in the same order; each is at most maxKb where lowering the JPEG quality
     * can reach it.
     */
    fun compressImages(uris: List<Uri>, maxKb: Int): List<File> = uris.map { compressImage(it, maxKb) }

    fun compressImage(uri: Uri, maxKb: Int): File {
        val context = Utils.getContext()
        val bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalArgumentException("not an image: $uri")
        val out = ByteArrayOutputStream()
        var quality = 90
        do {
            out.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            quality -= 10
        } while (out.size() > maxKb * 1024 && quality > 10)
        val file = File(context.cacheDir, "img_${System.nanoTime()}.jpg")
        file.writeBytes(out.toByteArray())
        return file
    }
}
