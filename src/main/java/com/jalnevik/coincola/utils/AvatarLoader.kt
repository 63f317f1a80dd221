/*
 * Loads round avatars into an ImageView with Coil. A letter disc drawn by InitialDrawable is shown
 * when there is no URL, while the picture loads, and if the load fails. The letter is the first
 * non-space character of the name, upper-cased. A null or blank name gives an empty letter, which
 * draws a plain grey disc.
 */
package com.jalnevik.coincola.utils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

/**
 * Round avatars. Until the picture loads, or without one, the avatar is the first letter of the
 * name on a grey disc.
 */
object AvatarLoader {

    @JvmStatic
    fun loadAvatar(iv: ImageView, name: String?, avatarUrl: String?) {
        val initials = InitialDrawable(name?.trim()?.firstOrNull()?.uppercaseChar()?.toString().orEmpty())
        // A null or empty URL never reaches Coil. The disc is set directly and stays in place.
        if (avatarUrl.isNullOrEmpty()) {
            iv.setImageDrawable(initials)
            return
        }
        // The same drawable serves as both placeholder and error image. CircleCropTransformation
        // crops the loaded picture to a circle to match the disc.
        val request = ImageRequest.Builder(iv.context)
            .data(avatarUrl)
            .placeholder(initials)
            .error(initials)
            .transformations(CircleCropTransformation())
            .target(iv)
            .build()
        // The request is queued, so loadAvatar returns before the picture arrives. The target then
        // replaces the placeholder in iv.
        Coil.imageLoader(iv.context).enqueue(request)
    }

    private class InitialDrawable(private val letter: String) : Drawable() {
        private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x9E, 0x9E, 0x9E) }
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            val b = bounds
            // The disc fills the shorter side of the bounds, and the letter's text size equals the
            // radius. In 80×60 bounds, the radius is 30 and the text size is 30.
            val radius = minOf(b.width(), b.height()) / 2f
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, disc)
            text.textSize = radius
            // Subtracting half of descent plus ascent (ascent is negative) places the glyph's
            // vertical middle on the centre. With an ascent of -28 and a descent of 8, the
            // baseline is 10 px below the centre.
            val baseline = b.exactCenterY() - (text.descent() + text.ascent()) / 2
            canvas.drawText(letter, b.exactCenterX(), baseline, text)
        }

        override fun setAlpha(alpha: Int) {
            disc.alpha = alpha
            text.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            disc.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
