/*
 * Tests the ad complaint form of AdvertiseReportActivity against HelpEndpoints. An empty
 * submission must not reach the server, while ticked reasons plus typed text arrive as one
 * complaint. The number of stored complaints is taken before the test as a baseline, because the
 * list can already hold complaints from earlier tests. After sending, the screen is expected to
 * close with RESULT_OK once the main looper has advanced.
 */
package com.jalnevik.coincola.ui.help

import android.app.Activity
import android.content.Context
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.HelpEndpoints
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdvertiseReportActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun theTickedReasonsAndTheTextReachTheServerAndNothingGoesWithoutThem() {
        val intent = AdvertiseReportActivity.newIntent(app, "u42", "SELL", chatId = "c1", tradeId = "t1")
        val activity = Robolectric.buildActivity(AdvertiseReportActivity::class.java, intent).setup().get()
        val submit = activity.findViewById<android.view.View>(R.id.submit_button)
        val before = HelpEndpoints.complaints().size

        // Nothing ticked and no text: refused on the screen.
        submit.performClick()
        // Runs the queued main-thread work, so any reaction to the click has happened before the
        // count is compared.
        ShadowLooper.idleMainLooper()
        assertEquals(before, HelpEndpoints.complaints().size)

        val tips = activity.findViewById<RecyclerView>(R.id.tip_list)
        (tips.findViewHolderForAdapterPosition(0)!!.itemView as CheckBox).performClick()
        (tips.findViewHolderForAdapterPosition(3)!!.itemView as CheckBox).performClick()
        activity.findViewById<EditText>(R.id.content_edit).setText("Paid 10 USD less")
        submit.performClick()
        // Polls until the new complaint is stored and the submit button is disabled.
        waitFor { HelpEndpoints.complaints().size > before && !submit.isEnabled }

        val complaint = HelpEndpoints.complaints().last()
        assertEquals("u42", complaint["defendant_id"])
        assertEquals("t1", complaint["trade_id"])
        // The subject is the ticked tips' texts in list order, each followed by one space. It
        // therefore ends with a trailing space: tip1 + " " + tip4 + " ".
        assertEquals(app.getString(R.string.complaints_sell_tip1) + " " + app.getString(R.string.complaints_sell_tip4) + " ", complaint["subject"])
        assertEquals("Paid 10 USD less", complaint["content"])
        // Advances the main looper by 2.5 seconds, so any delayed close has run before finishing
        // and the result code are checked.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
