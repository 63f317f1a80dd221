/*
 * Receives the outcome of one CameraX file save: failures are logged and sent to ErrorReporter,
 * and a successful save opens the activity's full preview for the image.
 */
package com.jalnevik.coincola.ui.common

import android.net.Uri
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import com.jalnevik.coincola.sdk.ErrorReporter
import java.io.File

class PhotoSaveCallback(
    private val file: File,
    private val activity: CameraXActivity
) : ImageCapture.OnImageSavedCallback {

    override fun onError(exc: ImageCaptureException) {
        val errorMsg = "Photo capture failed: ${exc.message}"
        Log.e(TAG, errorMsg, exc)
        ErrorReporter.report(exc)
    }

    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        // Uses the target file's Uri when the result reports none.
        val savedUri = output.savedUri ?: Uri.fromFile(file)

        Log.d(TAG, "Photo capture succeeded: $savedUri")
        activity.showFullPreview(FullPreviewDialog.IMAGE_MEDIA, savedUri)
    }

    companion object {
        // Define a common tag for logging
        private const val TAG = "CameraXActivity"
    }
}
