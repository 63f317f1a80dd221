/*
 * Drives a motion face capture under Robolectric from start to result. A host activity asks the
 * client to start the SDK, and the SDK activity is built from the intent it launched. The camera's
 * video result is fed back, the upload button is clicked, and the SDK's own result is passed to
 * handleActivityResult. The listener keeps the captures on completion and turns an exit or an
 * error into a test failure. The saved file is then compared byte for byte with the recorded one.
 */
package com.ixsafen.android.sdk.capture

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.Button
import com.ixsafen.android.sdk.capture.errors.IxsafenException
import com.ixsafen.android.sdk.capture.ui.options.stepbuilder.FaceCaptureStepBuilder
import com.ixsafen.android.sdk.capture.upload.Captures
import com.ixsafen.android.sdk.capture.upload.FaceCaptureVariant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MotionCaptureFlowTest {

    /** Liveness: the face video is recorded, confirmed on the motion confirmation screen and handed back to the app. */
    @Test
    fun confirmedFaceVideoComesBackAsTheFaceCapture() {
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        val client = IxsafenFactory.create(app).client
        val config = IxsafenConfig.builder(app).withSDKToken("sdk-token")
            .withCustomFlow(arrayOf(FaceCaptureStepBuilder.forMotion().build()))
            .withLocale(Locale.ENGLISH).exitWhenSentToBackground().build()
        client.startActivityForResult(app, 1003, config)
        // Robolectric only records the started intent and does not start the SDK activity, so its
        // component class is built by hand below.
        val start = shadowOf(app).nextStartedActivityForResult
        assertEquals(1003, start.requestCode)

        @Suppress("UNCHECKED_CAST")
        val sdk = Robolectric.buildActivity(Class.forName(start.intent.component!!.className) as Class<Activity>, start.intent)
            .setup().get()
        // Building the SDK activity with setup() is expected to launch the camera at once for a
        // motion step, asking for a video rather than a photo.
        val camera = shadowOf(sdk).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.action)
        val video = File.createTempFile("face", ".mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(sdk).receiveResult(camera, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        // Idling the main looper lets the camera result reach the confirmation screen before its
        // button is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        sdk.findViewById<Button>(R.id.motion_confirmation_upload_button).performClick()
        // Idling again lets the upload finish and the SDK set its result before resultCode and
        // resultIntent are read.
        shadowOf(Looper.getMainLooper()).idle()

        var completed: Captures? = null
        client.handleActivityResult(shadowOf(sdk).resultCode, shadowOf(sdk).resultIntent, object : Ixsafen.IxsafenResultListener {
            override fun userCompleted(captures: Captures) {
                completed = captures
            }

            override fun userExited(exitCode: ExitCode) = throw AssertionError(exitCode.name)

            override fun onError(exception: IxsafenException) = throw exception
        })
        val face = completed!!.face!!
        assertEquals(FaceCaptureVariant.MOTION, face.variant)
        // The capture is expected under the files directory in the ixsafen folder, named by the
        // capture's id with an mp4 suffix.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(sdk.filesDir, "ixsafen/${face.id}.mp4").readBytes())
    }
}
