package com.jalnevik.coincola.support.glide

import android.content.Context
import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation

/**
 * Blurs an image for a backdrop: the image is shrunk by a quarter, then each pixel takes the
 * mean of its neighbours within radius/4 across and down (a box blur, run twice).
 */
class BlurTransformation(context: Context, private val radius: Float) : Transformation {

    override val cacheKey: String = "${BlurTransformation::class.java.name}-$radius"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val w = maxOf(1, input.width / SCALE)
        val h = maxOf(1, input.height / SCALE)
        val small = Bitmap.createScaledBitmap(input, w, h, true).copy(Bitmap.Config.ARGB_8888, true)
        val r = (radius / SCALE).toInt().coerceIn(1, 25)
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        repeat(2) {
            boxBlur(pixels, w, h, r, 1, w)
            boxBlur(pixels, h, w, r, w, 1)
        }
        small.setPixels(pixels, 0, w, 0, 0, w, h)
        return small
    }

    /**
     * Blurs each of the lines lines (length long, step apart within a line, lineStep between
     * lines) with a running sum over the window [i - r, i + r], clamped at the ends.
     */
    private fun boxBlur(pixels: IntArray, length: Int, lines: Int, r: Int, step: Int, lineStep: Int) {
        val line = IntArray(length)
        for (l in 0 until lines) {
            val base = l * lineStep
            for (i in 0 until length) line[i] = pixels[base + i * step]
            for (i in 0 until length) {
                var a = 0; var red = 0; var g = 0; var b = 0
                val from = maxOf(0, i - r)
                val to = minOf(length - 1, i + r)
                for (j in from..to) {
                    val c = line[j]
                    a += c ushr 24; red += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff
                }
                val n = to - from + 1
                pixels[base + i * step] = (a / n shl 24) or (red / n shl 16) or (g / n shl 8) or (b / n)
            }
        }
    }

    private companion object {
        const val SCALE = 4
    }
}
