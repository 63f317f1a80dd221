package com.jalnevik.coincola.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.jalnevik.coincola.lib.utils.Utils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Turns picked images into JPEG files small enough to upload, and saves pictures to the gallery.
 */
object ListPartitioner {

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

    /**
     * Saves the bitmap as a JPEG named fileName in the gallery's Pictures and returns its uri.
     */
    fun saveBitmap(bitmap: Bitmap, ctx: Context, fileName: String): Uri? {
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
            resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            return uri
        }
        @Suppress("DEPRECATION")
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        val file = File(folder, fileName)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        @Suppress("DEPRECATION")
        values.put(MediaStore.Images.Media.DATA, file.absolutePath)
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }
}
