/*
 * Opens the coupon list through UrlRouter's coupon link and checks that CouponsContainerActivity
 * sorts coupons into Unused, Expired and Used tabs. Five AWARD coupons are granted with chosen
 * validity windows. For each tab, the test selects the page and finds its CouponsFragment by the
 * coupon_stage argument. It then waits for the list to fill and reads each row's value and state
 * text.
 */
package com.jalnevik.coincola.ui.coupons

import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.utils.UrlRouter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CouponsContainerActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * One day in milliseconds.
     */
    private val day = 24 * 60 * 60 * 1000L

    /**
     * Grants an AWARD coupon of amount USDT, valid from a day ago until daysLeft days from now
     * minus one minute. For example, c1 with daysLeft 3 ends a minute short of 3 days and shows 3
     * days left.
     */
    private fun grant(id: String, status: String, amount: String, daysLeft: Int) {
        val now = System.currentTimeMillis()
        CoreEndpoints.grantCoupon(id, status, mapOf("coupon_type" to "AWARD", "award_amount" to amount,
            "award_crypto_currency" to "USDT", "validity_begin" to now - day, "validity_end" to now + daysLeft * day - 60_000))
    }

    @Test
    fun myCouponsLinkShowsEachStageInItsTab() {
        CoreEndpoints.clearCoupons()
        grant("c1", "ACTIVE", "5", 3)
        grant("c2", "ACTIVE", "8", 10)
        grant("c3", "INACTIVE", "2", 0)
        grant("c4", "USED", "1", 1)
        grant("c5", "USED", "9", 1)

        UrlRouter.open(app, "cc://app.example/coupon")
        // UrlRouter starts an activity from the application context. The shadow returns that
        // intent, so the test can build the activity itself with the same extras.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(CouponsContainerActivity::class.java, intent).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(listOf("Unused", "Expired", "Used"), (0..2).map { pager.adapter!!.getPageTitle(it).toString() })

        val rows = listOf("ACTIVE", "INACTIVE", "USED").mapIndexed { tab, stage ->
            pager.currentItem = tab
            // Tab 0 is ACTIVE, 1 is INACTIVE and 2 is USED. The fragment is found by its stage
            // argument, not by position, because a ViewPager also keeps neighbouring pages as
            // fragments.
            val list = activity.supportFragmentManager.fragments.filterIsInstance<CouponsFragment>()
                .first { it.requireArguments().getString("coupon_stage") == stage }
                .requireView().findViewById<RecyclerView>(R.id.recycler_view)
            val deadline = System.currentTimeMillis() + 10_000
            // Polls for up to 10 s, advancing the main looper 100 ms at a time so delayed posts
            // run, until the list has items.
            while ((list.adapter?.itemCount ?: 0) == 0 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
            }
            // Robolectric does not lay views out on its own. An explicit measure and a 1000x5000
            // layout make the RecyclerView attach its rows as child views.
            list.measure(0, 0)
            list.layout(0, 0, 1000, 5000)
            (0 until list.childCount).map {
                val row = list.getChildAt(it)
                row.findViewById<TextView>(R.id.tv_value).text.toString() + "|" + row.findViewById<TextView>(R.id.tv_state).text
            }
        }
        // Only unused rows show the days left. Expired and used rows have an empty state text.
        assertEquals(listOf(listOf("5 USDT reward|3 days left", "8 USDT reward|10 days left"),
            listOf("2 USDT reward|"), listOf("1 USDT reward|", "9 USDT reward|")), rows)
    }
}
