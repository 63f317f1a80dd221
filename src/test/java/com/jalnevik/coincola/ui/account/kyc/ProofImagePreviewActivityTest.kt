/*
 * Opens ProofImagePreviewActivity on a file uri and checks both of its exits. Retake finishes the
 * activity with RESULT_CANCELED, and confirm finishes it with RESULT_OK and the same uri as the
 * result data.
 */
package com.jalnevik.coincola.ui.account.kyc

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProofImagePreviewActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val photo = Uri.parse("file:///data/photos/Camera/proof.jpg")

    /**
     * Each call builds and sets up a new activity, so the retake and confirm checks do not share a
     * finished instance.
     */
    private fun open() = Robolectric.buildActivity(ProofImagePreviewActivity::class.java,
        ProofImagePreviewActivity.createIntent(app, photo)).setup().get()

    @Test
    fun theShotIsRetakenOrUsed() {
        // Retake goes back to the camera with nothing; Use hands the shot to it.
        val retaken = open()
        retaken.findViewById<View>(R.id.retake_button).performClick()
        assertTrue(retaken.isFinishing)
        // Retake leaves no result data, only the cancel code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(retaken).resultCode)

        val used = open()
        used.findViewById<View>(R.id.confirm_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(used).resultCode)
        // The uri handed back is the same one the intent was created with.
        assertEquals(photo, shadowOf(used).resultIntent.data)
    }
}
