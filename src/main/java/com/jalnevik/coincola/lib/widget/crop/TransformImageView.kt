package com.jalnevik.coincola.lib.widget.crop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import java.util.concurrent.Executors
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * An image view that shows a picture read from a Uri through a matrix that can be scaled, moved and turned, and tells
 * a listener about loading and each change.
 */
open class TransformImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    interface TransformImageListener {
        fun onLoadComplete()
        fun onLoadFailure(e: Exception)
        fun onRotate(currentAngle: Float)
        fun onScale(currentScale: Float)
    }

    protected val imageMatrixValues = Matrix()
    protected var bitmap: Bitmap? = null
    protected var outputUri: Uri? = null
    private var listener: TransformImageListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val values = FloatArray(9)

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setTransformImageListener(listener: TransformImageListener?) {
        this.listener = listener
    }

    /**
     * Reads the picture at [input] off the main thread, upright as its EXIF tag says and no larger than twice the
     * display; the crop will be written to [output].
     */
    fun setImageUri(input: Uri, output: Uri) {
        outputUri = output
        val maxSide = 2 * maxOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        IO.execute {
            try {
                val decoded = decode(input, maxSide)
                mainHandler.post {
                    bitmap = decoded
                    setImageBitmap(decoded)
                    if (width > 0) onImageLaidOut() else post { onImageLaidOut() }
                    listener?.onLoadComplete()
                }
            } catch (e: Exception) {
                mainHandler.post { listener?.onLoadFailure(e) }
            }
        }
    }

    private fun decode(uri: Uri, maxSide: Int): Bitmap {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns null: only a stream that does not open is a failure.
        (resolver.openInputStream(uri) ?: throw IOException("Can't open $uri")).use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (bounds.outWidth / sample > maxSide || bounds.outHeight / sample > maxSide) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Can't decode $uri")
        val degrees = resolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
        if (degrees == 0) return decoded
        val rotate = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, rotate, true)
    }

    /**
     * Called once the picture and the view both have their size; places the picture.
     */
    protected open fun onImageLaidOut() {
        setImageMatrix(imageMatrixValues)
    }

    val currentScale: Float
        get() {
            imageMatrixValues.getValues(values)
            return sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y])
        }

    val currentAngle: Float
        get() {
            imageMatrixValues.getValues(values)
            return -Math.toDegrees(atan2(values[Matrix.MSKEW_X].toDouble(), values[Matrix.MSCALE_X].toDouble())).toFloat()
        }

    protected fun postScale(factor: Float, px: Float, py: Float) {
        imageMatrixValues.postScale(factor, factor, px, py)
        setImageMatrix(imageMatrixValues)
        listener?.onScale(currentScale)
    }

    protected fun postTranslate(dx: Float, dy: Float) {
        imageMatrixValues.postTranslate(dx, dy)
        setImageMatrix(imageMatrixValues)
    }

    protected fun postRotate(degrees: Float, px: Float, py: Float) {
        imageMatrixValues.postRotate(degrees, px, py)
        setImageMatrix(imageMatrixValues)
        listener?.onRotate(currentAngle)
    }

    protected companion object {
        val IO = Executors.newSingleThreadExecutor()
    }
}
