/*
 * Checks that TextPreviewActivity, started through its createIntent, shows the given text in
 * tv_text and finishes when root_view is tapped.
 */
package com.jalnevik.coincola.ui.message

import android.content.Context
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextPreviewActivityTest {

    @Test
    fun showsTheMessageFullScreenAndATapCloses() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val intent = TextPreviewActivity.createIntent(app, "Paid by bank transfer, ref 4411")
        val activity = Robolectric.buildActivity(TextPreviewActivity::class.java, intent).setup().get()
        assertEquals("Paid by bank transfer, ref 4411", activity.findViewById<TextView>(R.id.tv_text).text.toString())
        activity.findViewById<android.view.View>(R.id.root_view).performClick()
        // isFinishing turns true once finish() is called, which the tap on root_view must cause.
        assertTrue(activity.isFinishing)
    }
}
