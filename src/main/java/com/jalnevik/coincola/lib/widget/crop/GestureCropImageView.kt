/*
 * layoutCropRect sizes the frame from the view size, padding and aspect ratio. onImageLaidOut
 * rebuilds the picture's matrix to fit it, and runs again whenever the size or ratio changes.
 * Touches feed a pinch detector, a scroll detector and a two-finger angle tracker, which move the
 * picture through the inherited postScale, postTranslate and postRotate. When the fingers lift,
 * keepFrameCovered pulls the picture back over the frame. cropAndSaveImage snapshots the matrix,
 * frame and scale on the caller's thread, renders and writes on IO, and answers on the main
 * thread.
 */
package com.jalnevik.coincola.lib.widget.crop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.jalnevik.coincola.lib.widget.crop.callback.CropCallback
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * The crop screen's image: a fixed crop frame of the target aspect ratio in the middle, and the picture under it that
 * the user drags, pinches and (when enabled) turns with two fingers. The picture always covers the frame.
 */
class GestureCropImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : TransformImageView(context, attrs) {

    private var scaleEnabled = true
    private var rotateEnabled = true
    private var targetAspectRatio = 1f
    private var maxResultImageSizeX = 0
    private var maxResultImageSizeY = 0
    private val cropRect = RectF()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Margin of 16 dp kept between the frame and each edge of the view.
     */
    private val framePadding = 16 * resources.displayMetrics.density
    /**
     * NaN while fewer than two fingers are down, so the first two-finger event only records a
     * baseline angle.
     */
    private var lastAngle = Float.NaN

    /**
     * Translucent black shade drawn over everything outside the frame.
     */
    private val dimPaint = Paint().apply { color = 0x8C000000.toInt() }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = resources.displayMetrics.density
    }
    private val dimPath = Path()

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scaling about the focus point keeps the pinched spot under the fingers.
            postScale(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // distanceX and distanceY are the last position minus the current one, so they are
            // negated to move the picture with the finger.
            postTranslate(-distanceX, -distanceY)
            return true
        }
    })

    fun setScaleEnabled(enabled: Boolean) {
        scaleEnabled = enabled
    }

    fun setRotateEnabled(enabled: Boolean) {
        rotateEnabled = enabled
    }

    /**
     * Width over height of the crop frame.
     */
    fun setTargetAspectRatio(ratio: Float) {
        targetAspectRatio = ratio
        layoutCropRect()
        // The picture is refitted only when one is loaded, which discards any user moves.
        if (bitmap != null) onImageLaidOut()
    }

    fun getTargetAspectRatio(): Float = targetAspectRatio

    /**
     * The widest result in pixels; a larger crop is scaled down. 0 leaves it at the source's size.
     */
    fun setMaxResultImageSizeX(size: Int) {
        maxResultImageSizeX = size
    }

    fun setMaxResultImageSizeY(size: Int) {
        maxResultImageSizeY = size
    }

    /**
     * Lets the picture go; the view shows nothing afterwards.
     */
    fun release() {
        // Also drops crop callbacks already posted, so none arrives after release.
        mainHandler.removeCallbacksAndMessages(null)
        setImageDrawable(null)
        bitmap = null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutCropRect()
        // A picture that loaded before the view had its size is placed again for the new frame.
        if (bitmap != null) onImageLaidOut()
    }

    private fun layoutCropRect() {
        val availableW = width - 2 * framePadding
        val availableH = height - 2 * framePadding
        // Before the first layout the size is 0, and cropRect keeps its old, initially empty,
        // value.
        if (availableW <= 0 || availableH <= 0) return
        var w = availableW
        // Example: view 1080x1920 at density 3, so padding is 48 and the space is 984x1824. Ratio
        // 0.5 gives h 1968, which is over 1824, so h becomes 1824 and w 912, with the left edge at
        // 84.
        var h = w / targetAspectRatio
        if (h > availableH) {
            h = availableH
            w = h * targetAspectRatio
        }
        cropRect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
    }

    /**
     * Fits the picture to cover the frame, centred on it.
     */
    override fun onImageLaidOut() {
        val image = bitmap ?: return
        layoutCropRect()
        // The larger ratio lets the tighter side still fill the frame. Example: a 4000x3000
        // picture and a 984 square frame give 0.246 and 0.328, so 0.328; the width of 1312
        // overhangs 164 on each side.
        val scale = maxOf(cropRect.width() / image.width, cropRect.height() / image.height)
        // Reset first, so earlier gestures do not stack on the new fit.
        imageMatrixValues.reset()
        imageMatrixValues.postScale(scale, scale)
        imageMatrixValues.postTranslate(
            cropRect.centerX() - image.width * scale / 2, cropRect.centerY() - image.height * scale / 2
        )
        super.onImageLaidOut()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a picture the touch is not consumed.
        if (bitmap == null) return false
        if (scaleEnabled) scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        if (rotateEnabled && event.pointerCount >= 2) {
            val angle = Math.toDegrees(
                atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble())
            ).toFloat()
            // Rotation applies only on moves, so a finger going down or up just resets the
            // baseline instead of jumping. Rotation is about the frame centre.
            if (!lastAngle.isNaN() && event.actionMasked == MotionEvent.ACTION_MOVE) {
                postRotate(angle - lastAngle, cropRect.centerX(), cropRect.centerY())
            }
            lastAngle = angle
        } else {
            lastAngle = Float.NaN
        }
        // Corrections wait for the gesture to end, so during it the picture may leave parts of the
        // frame bare.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            keepFrameCovered()
        }
        return true
    }

    /**
     * Scales the picture up and moves it back until it covers the whole frame again.
     */
    private fun keepFrameCovered() {
        val image = bitmap ?: return
        val bounds = RectF(0f, 0f, image.width.toFloat(), image.height.toFloat())
        imageMatrixValues.mapRect(bounds)
        // Example: the picture spans 800 on screen against a 984 frame, so grow is 1.23. A value
        // of 1 or less leaves the scale unchanged.
        val grow = maxOf(cropRect.width() / bounds.width(), cropRect.height() / bounds.height())
        if (grow > 1f) {
            postScale(grow, cropRect.centerX(), cropRect.centerY())
            // Scaling about the frame centre moves the edges, so the bounds are measured again
            // before the shift.
            bounds.set(0f, 0f, image.width.toFloat(), image.height.toFloat())
            imageMatrixValues.mapRect(bounds)
        }
        val dx = when {
            // Example: a left edge at 100 inside a frame edge at 48 gives dx -52, which moves the
            // picture left until it meets the frame.
            bounds.left > cropRect.left -> cropRect.left - bounds.left
            bounds.right < cropRect.right -> cropRect.right - bounds.right
            else -> 0f
        }
        val dy = when {
            bounds.top > cropRect.top -> cropRect.top - bounds.top
            bounds.bottom < cropRect.bottom -> cropRect.bottom - bounds.bottom
            else -> 0f
        }
        if (dx != 0f || dy != 0f) postTranslate(dx, dy)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        dimPath.reset()
        // With even-odd filling, the area inside both rects is left out, so only the ring around
        // the frame is shaded.
        dimPath.fillType = Path.FillType.EVEN_ODD
        dimPath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        dimPath.addRect(cropRect, Path.Direction.CW)
        canvas.drawPath(dimPath, dimPaint)
        canvas.drawRect(cropRect, framePaint)
    }

    /**
     * Draws what is inside the frame from the full picture, no larger than the maximum result size, and writes it to
     * the output Uri off the main thread.
     */
    fun cropAndSaveImage(format: Bitmap.CompressFormat, quality: Int, callback: CropCallback) {
        val image = bitmap
        val output = outputUri
        if (image == null || output == null) {
            callback.onCropFailure(IllegalStateException("No image to crop"))
            return
        }
        // Copies taken now mean gestures made during the background render do not change the crop.
        val matrix = Matrix(imageMatrixValues)
        val frame = RectF(cropRect)
        val scale = currentScale
        IO.execute {
            try {
                // The frame size divided by currentScale, e.g. 984 / 0.328 = 3000, is the crop's
                // size in picture pixels.
                var outW = frame.width() / scale
                var outH = frame.height() / scale
                // The limit is capped at 1, so the result is only ever shrunk. Example: 3000x3000
                // with a maximum X of 1080 gives 0.36 and a 1080x1080 result.
                val limit = minOf(
                    if (maxResultImageSizeX > 0) maxResultImageSizeX / outW else 1f,
                    if (maxResultImageSizeY > 0) maxResultImageSizeY / outH else 1f,
                    1f
                )
                outW *= limit
                outH *= limit
                val result = Bitmap.createBitmap(
                    outW.roundToInt().coerceAtLeast(1), outH.roundToInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888
                )
                // Moving the frame to the origin and scaling it to the result size maps the frame
                // exactly onto the result bitmap.
                matrix.postTranslate(-frame.left, -frame.top)
                matrix.postScale(result.width / frame.width(), result.height / frame.height())
                Canvas(result).apply {
                    // White shows wherever the picture does not reach, e.g. corners after a turn.
                    drawColor(Color.WHITE)
                    drawBitmap(image, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
                }
                val origin = floatArrayOf(0f, 0f)
                // The inverse matrix maps the result's top-left corner back into picture pixels,
                // and that offset is handed to the callback.
                Matrix().also { matrix.invert(it) }.mapPoints(origin)
                // A null stream becomes an IOException, so it reaches onCropFailure.
                context.contentResolver.openOutputStream(output)?.use { result.compress(format, quality, it) }
                    ?: throw java.io.IOException("Can't write $output")
                mainHandler.post {
                    callback.onCropSuccess(output, origin[0].roundToInt(), origin[1].roundToInt(), result.width, result.height)
                }
            } catch (e: Exception) {
                mainHandler.post { callback.onCropFailure(e) }
            }
        }
    }
}
