/*
 * Tests TradeAppealActivity for the buyer of a paid sell trade. The reasons come from
 * HelpEndpoints, and choosing one enables the commit button. Choosing "OTHER" shows a comment
 * field and keeps commit disabled until text is typed. The committed appeal must reach the server
 * with the reason key and the comment, and the screen must finish with RESULT_OK. All waits allow
 * up to 30 seconds.
 */
package com.jalnevik.coincola.ui.help

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.RawStage
import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.stub.server.HelpEndpoints
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TradeAppealActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun anOtherReasonWaitsForACommentAndTheAppealReachesTheServer() {
        // linkedMapOf keeps insertion order. The test relies on it: "NOT_RELEASED" is at adapter
        // position 0 and "OTHER" at position 1.
        HelpEndpoints.setComplainReasons("SELL", linkedMapOf("NOT_RELEASED" to "Coins not released", "OTHER" to "Other"))
        val trade = AdvertiseTradeBean().apply {
            id = "T-appeal-1"; advertisement_type = "SELL"; currency = "USD"
            stage = Stage.BUYER_PAID; raw_stage = RawStage.BUYER_PAID
            complaint_limit_timestamp = System.currentTimeMillis() - 1000
        }
        val activity = Robolectric.buildActivity(TradeAppealActivity::class.java,
            TradeAppealActivity.buildIntent(app, "BUYER", trade)).setup().get()
        val reasons = activity.findViewById<RecyclerView>(R.id.rv_reasons)
        val commit = activity.findViewById<Button>(R.id.btn_commit)
        // The reasons load asynchronously, so the test waits until both rows are in the adapter.
        waitFor(30_000) { reasons.adapter!!.itemCount == 2 }
        // The RecyclerView has no real window under Robolectric. Measuring it and laying it out in
        // a 1000 by 1000 box creates the view holders that findViewHolderForAdapterPosition
        // returns below.
        reasons.measure(0, 0); reasons.layout(0, 0, 1000, 1000)

        reasons.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor(30_000) { commit.isEnabled }
        // Switching to the second reason must show the comment field and disable commit again,
        // even though a reason is still chosen.
        reasons.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val comment = activity.findViewById<EditText>(R.id.et_comment)
        assertEquals(View.VISIBLE, comment.visibility)
        assertFalse(commit.isEnabled)
        comment.setText("The seller stopped answering")
        waitFor(30_000) { commit.isEnabled }

        commit.performClick()
        waitFor(30_000) { activity.isFinishing }
        // Complaints from other tests may be stored too, so the appeal is found by its trade id
        // and the last match is taken.
        val appeal = HelpEndpoints.complaints().last { it["trade_id"] == "T-appeal-1" }
        assertEquals("OTHER", appeal["reason"])
        assertEquals("The seller stopped answering", appeal["comment"])
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
