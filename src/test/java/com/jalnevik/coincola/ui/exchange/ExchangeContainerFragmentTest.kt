package com.jalnevik.coincola.ui.exchange

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The exchange tab (index 1) shows the market lists by quote coin; an intent naming a pair
 * (page_index 1, symbol) turns to its quote. Needs the main cycle (MainActivity) in the build.
 */
@RunWith(RobolectricTestRunner::class)
class ExchangeContainerFragmentTest {

    @Test
    fun anIntentNamingAPairShowsItsQuoteCoinsList() {
        waitFor { AppConfig.instance.isInitialized() }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_PAGE_INDEX, 1).putExtra(MainActivity.EXTRA_SYMBOL, "ETH_BTC")
        controller.newIntent(intent)
        val activity = controller.get()
        val exchange = activity.supportFragmentManager.fragments.first { it is ExchangeContainerFragment }.requireView()
        val tabs = exchange.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("USDT", "BTC"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        waitFor { exchange.findViewById<ViewPager2>(R.id.view_pager).currentItem == 1 }
    }
}
