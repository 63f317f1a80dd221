package com.jalnevik.coincola.lib.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import java.io.IOException

/**
 * Pictures of views, and saving bitmaps.
 */
object BitmapUtils {

    /**
     * Draws the laid-out view into a new bitmap of its size.
     */
    @JvmStatic
    fun getViewDrawingCache(view: View, config: Bitmap.Config): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), config)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Writes the bitmap to dir/name, PNG when the name ends in .png and JPEG otherwise; recycle frees the bitmap
     * afterwards.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun saveBitmap(dir: String, name: String, bitmap: Bitmap, recycle: Boolean): File {
        val file = File(dir, name)
        file.parentFile?.mkdirs()
        val format = if (name.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        try {
            file.outputStream().use {
                if (!bitmap.compress(format, 100, it)) throw IOException("Can't encode $name")
            }
        } finally {
            if (recycle) bitmap.recycle()
        }
        return file
    }
}
