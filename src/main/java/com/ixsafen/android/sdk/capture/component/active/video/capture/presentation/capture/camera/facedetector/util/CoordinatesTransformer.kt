package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.capture.camera.facedetector.util

import android.graphics.Bitmap
import com.ixsafen.android.sdk.capture.internal.util.IxsafenRectF

/**
 * Scales the bitmap to the width and height of the given [IxsafenRectF] instance.
 */
internal fun Bitmap.scaleDownTo(rect: IxsafenRectF): Bitmap {
    // Fractional sizes are truncated. If either size truncates to 0, createScaledBitmap throws.
    // Passing true turns on bilinear filtering.
    return Bitmap.createScaledBitmap(this, rect.width().toInt(), rect.height().toInt(), true)
}
