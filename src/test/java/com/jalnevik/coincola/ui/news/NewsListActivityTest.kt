/*
 * Seeds three news flashes through SocialEndpoints and opens NewsListActivity with one of them as
 * the tapped flash. The first test checks list order, the day group labels, and which rows
 * NewsListItemDecoration marks as group starts. The second test opens LiveNewsShareActivity once
 * the config work is done. It checks the card's fields and that dismissing its dialog finishes the
 * activity.
 */
package com.jalnevik.coincola.ui.news

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.news.LiveNewsBean
import com.jalnevik.coincola.stub.server.SocialEndpoints
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class NewsListActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()


    /**
     * Local time in the default zone with minutes and seconds zeroed. Calendar.set leaves the
     * milliseconds of the current time in place.
     */
    private fun at(day: Int, hour: Int) =
        Calendar.getInstance().apply { set(2024, Calendar.MAY, day, hour, 0, 0) }.timeInMillis

    @Test
    fun flashesAreGroupedByDayWithTheTappedOnePinnedOnTop() {
        // Two flashes fall on the earlier day and one on the later day.
        SocialEndpoints.publishNews(901, "BTC up", "BTC rose", "Desk", at(13, 9))
        SocialEndpoints.publishNews(902, "ETH up", "ETH rose", "Desk", at(13, 15))
        SocialEndpoints.publishNews(903, "Fed", "Rates held", "Wire", at(14, 8))
        // Only id, title and created are set on the tapped bean.
        val tapped = LiveNewsBean().apply { id = 901; title = "BTC up"; created = at(13, 9) }

        val activity = Robolectric.buildActivity(NewsListActivity::class.java, NewsListActivity.createIntent(app, tapped))
            .setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as NewsListAdapter
        // At least three rows, because the tapped flash is listed once and not again among the
        // fetched ones.
        waitFor { adapter.itemCount >= 3 }

        // The tapped flash comes first, once, under the newest flash's day (Tuesday 14 May).
        assertEquals(listOf(901, 903, 902), adapter.data.take(3).map { it.id })
        // 901 appears once even though it is also among the fetched flashes.
        assertEquals(1, adapter.data.count { it.id == 901 })
        // groupName is month and day followed by the weekday. The tapped flash takes the group of
        // the newest flash, 903.
        assertEquals(listOf("05月14日 Tuesday", "05月14日 Tuesday", "05月13日 Monday"), adapter.data.take(3).map { it.groupName })
        val decoration = list.getItemDecorationAt(0) as NewsListItemDecoration
        // Positions 0 and 1 share a group, so only 0 starts it; 902 at position 2 starts the
        // earlier day.
        assertTrue(decoration.isGroupStart(list, 0))
        assertFalse(decoration.isGroupStart(list, 1))
        assertTrue(decoration.isGroupStart(list, 2))

        // Its share button opens the flash's share card.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.btn_share).performClick()
        val share = shadowOf(activity).nextStartedActivity
        // The share button starts LiveNewsShareActivity rather than sharing in place.
        assertEquals(LiveNewsShareActivity::class.java.name, share.component!!.className)
    }

    @Test
    fun theShareCardShowsTheFlashWithTheNewsQrCode() {
        // Waits for the work named config to finish before the card is built.
        AppTestEnv.awaitWork(app, "config")
        val bean = LiveNewsBean().apply { id = 7; title = "Fed"; content = "Rates held"; source = "Wire"; created = at(14, 8) }
        val activity = Robolectric.buildActivity(LiveNewsShareActivity::class.java, LiveNewsShareActivity.createIntent(app, bean))
            .setup().get()
        // The share dialog appears after setup, so the fields are checked once it shows.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }

        assertEquals("Source: Wire", activity.findViewById<TextView>(R.id.tv_source).text.toString())
        // Only the weekday ending is checked, not the rest of the time text.
        assertTrue(activity.findViewById<TextView>(R.id.tv_time).text.endsWith("Tuesday"))
        assertNotNull(activity.findViewById<ImageView>(R.id.iv_qrcode).drawable)
        // Closing the share sheet closes the card.
        ShadowDialog.getLatestDialog().dismiss()
        // Runs the callbacks queued by the dismissal, so the activity's finish is observed.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
