package com.jalnevik.coincola.lib.widget.crop.callback

import android.net.Uri

/**
 * The end of [com.jalnevik.coincola.lib.widget.crop.GestureCropImageView.cropAndSaveImage], on the main thread.
 */
interface CropCallback {

    /**
     * The crop is written to resultUri; offsetX/offsetY are its top-left corner in the pixels of the picture as
     * loaded (upright, no larger than twice the display), and imageWidth × imageHeight the size written.
     */
    fun onCropSuccess(resultUri: Uri, offsetX: Int, offsetY: Int, imageWidth: Int, imageHeight: Int)

    fun onCropFailure(t: Throwable)
}
