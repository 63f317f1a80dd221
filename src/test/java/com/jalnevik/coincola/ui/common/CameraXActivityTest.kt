package com.jalnevik.coincola.ui.common

import android.app.Activity
import android.net.Uri
import android.widget.Button
import androidx.camera.core.ImageCapture
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraXActivityTest {

    /**
     * A saved photo opens the full preview: retake goes back to the camera, use returns the photo as MediaFilePath.
     * The camera itself starts once the preview view is on screen, which Robolectric cannot run, so the activity is
     * resumed without being made visible and each shot is handed to the capture callback as the camera would.
     */
    @Test
    fun aSavedPhotoIsPreviewedThenRetakenOrUsed() {
        val activity = Robolectric.buildActivity(
            CameraXActivity::class.java, CameraXActivity.createIntent(ApplicationProvider.getApplicationContext())
        ).create().start().resume().get()

        fun shoot(file: File): FullPreviewDialog {
            PhotoSaveCallback(file, activity).onImageSaved(ImageCapture.OutputFileResults(null))
            shadowOf(activity.mainLooper).idle()
            val dialog = activity.supportFragmentManager.findFragmentByTag("PreviewDialog") as FullPreviewDialog
            assertEquals(Uri.fromFile(file), dialog.source)
            return dialog
        }
        fun FullPreviewDialog.button(id: Int) = requireView().findViewById<Button>(id)

        val first = shoot(File(activity.cacheDir, "first.jpg"))
        assertEquals(activity.getString(R.string.common_use_picture), first.button(R.id.use_button).text)
        first.button(R.id.retake_button).performClick()
        shadowOf(activity.mainLooper).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("PreviewDialog"))
        assertFalse(activity.isFinishing)

        val second = File(activity.cacheDir, "second.jpg")
        shoot(second).button(R.id.use_button).performClick()
        shadowOf(activity.mainLooper).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(Uri.fromFile(second), shadowOf(activity).resultIntent.getParcelableExtra<Uri>(CameraXActivity.EXTRA_MEDIA_FILE_PATH))
    }
}
