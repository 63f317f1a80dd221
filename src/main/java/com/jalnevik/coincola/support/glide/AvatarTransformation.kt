package com.jalnevik.coincola.support.glide

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import coil.size.Size
import coil.transform.Transformation
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Cuts an NFT avatar to the hexagon (a point at the top) that sets NFT avatars apart from the
 * round ones: the largest hexagon centred in the image.
 */
class AvatarTransformation : Transformation {

    override val cacheKey: String = AvatarTransformation::class.java.name

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val side = min(input.width, input.height)
        val output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val radius = side / 2f
        val hexagon = Path()
        for (corner in 0 until 6) {
            val angle = Math.toRadians(60.0 * corner - 90)
            val x = radius + radius * cos(angle).toFloat()
            val y = radius + radius * sin(angle).toFloat()
            if (corner == 0) hexagon.moveTo(x, y) else hexagon.lineTo(x, y)
        }
        hexagon.close()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        paint.shader = BitmapShader(input, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(Matrix().apply {
                setTranslate(-(input.width - side) / 2f, -(input.height - side) / 2f)
            })
        }
        Canvas(output).drawPath(hexagon, paint)
        return output
    }

    override fun equals(other: Any?): Boolean = other is AvatarTransformation

    override fun hashCode(): Int = javaClass.hashCode()
}
