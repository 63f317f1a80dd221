/*
 * Opens the market list screen, whose tabs are Favorites followed by the config's quote coins, and
 * checks two flows. A quote tab lists that quote's pairs with their latest prices and 24-hour
 * change, and a tap on a row opens that pair's market page. With no favorites, the favorites tab
 * offers recommended pairs as check boxes. The ticked pairs are added, then moved and removed
 * through a long-press menu, and HomeEndpoints' list is checked after each change. Trades made
 * beforehand give the pairs their tickers.
 */
package com.jalnevik.coincola.ui.exchange

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.exchange.TickerBean
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.ExchangeEndpoints
import com.jalnevik.coincola.stub.server.HomeEndpoints
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.ui.exchange.kline.KLineActivity
import com.jalnevik.coincola.ui.home.TickerAdapter
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TickerContainerActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** The user buys quantity at price from a maker's sell order. */
    private fun trade(symbol: String, price: String, qty: String) = runBlocking {
        WalletEndpoints.setBalance("EXCHANGE:USDT", "1000000")
        ExchangeEndpoints.addMakerOrder(symbol, "SELL", price, qty)
        RetrofitClient.instance.exchangeKTApi.createOrder(symbol, "BUY", "LIMIT", null, price, qty, null, 0)!!.data!!
    }

    private fun open(quote: String?): TickerContainerActivity {
        waitFor { AppConfig.instance.isInitialized() } // the tabs are the config's quotes
        return Robolectric.buildActivity(TickerContainerActivity::class.java, TickerContainerActivity.createIntent(app, quote)).setup().get()
    }

    /**
     * Pages are found by the tag "f" plus their index and attach after the activity is set up, so
     * this waits until the page has a view.
     */
    private fun page(activity: TickerContainerActivity, index: Int): View {
        waitFor { activity.supportFragmentManager.findFragmentByTag("f$index")?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("f$index")!!.requireView()
    }

    @Test
    fun aQuoteTabListsItsPairsWithTheirTickersAndARowOpensThePairsMarket() {
        ExchangeEndpoints.clear() // fills of earlier tests would move the 24-hour change
        trade("ETH_USDT", "2000", "1")
        // Two fills, 2000 then 2200, make the 24-hour change (2200 − 2000) / 2000 = +10%.
        trade("ETH_USDT", "2200", "1")
        val activity = open("USDT")
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Favorites", "USDT", "BTC"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Passing USDT selects its tab, which is index 1 after Favorites.
        assertEquals(1, tabs.selectedTabPosition)

        val list = page(activity, 1).findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = list.adapter as TickerAdapter
        assertEquals(listOf("BTC_USDT", "ETH_USDT"), (0 until adapter.itemCount).map { adapter.getItem(it)!!.symbol })
        // The rows are in place before their tickers, so wait until ETH_USDT's price is the last
        // fill.
        waitFor { (adapter.getItem(1) as? TickerBean)?.price == "2200" }
        // Lays the list out so the row's view holder exists.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("+10.00%", row.findViewById<TextView>(R.id.tv_price_change_percent).text.toString())

        row.performClick()
        val market = shadowOf(activity).nextStartedActivity
        assertEquals(KLineActivity::class.java.name, market.component!!.className)
        assertEquals("ETH_USDT", market.getStringExtra(KLineActivity.EXTRA_SYMBOL))
    }

    @Test
    fun recommendedPairsPickedBecomeFavoritesThatMoveToTopAndAreRemoved() {
        // With no favorites, the page shows recommended pairs to pick from.
        HomeEndpoints.setFavorites(emptyList())
        // The app loaded the favourites at start, maybe before they were emptied: drop that load.
        ColaApplication.viewModelStoreOwner.viewModelStore.clear()
        trade("ETH_USDT", "2000", "3")
        trade("BTC_USDT", "30000", "0.01")
        val activity = open(null)
        val page = page(activity, 0)
        val recommend = page.findViewById<RecyclerView>(R.id.rv_recommend)
        waitFor { page.findViewById<View>(R.id.layout_recommend).visibility == View.VISIBLE && recommend.adapter!!.itemCount >= 2 }
        // The page and its view model each load the favourites: a late (empty) answer would undo the pick.
        waitFor { RetrofitClient.instance.okHttpClient.dispatcher.runningCallsCount() == 0 }
        recommend.measure(0, 0); recommend.layout(0, 0, 1000, 1000)
        // Each recommended row is itself a CheckBox labelled with the pair.
        val boxes = (0 until recommend.adapter!!.itemCount).map { recommend.findViewHolderForAdapterPosition(it)!!.itemView as CheckBox }
        val eth = boxes.first { it.text == "ETH/USDT" }
        val btc = boxes.first { it.text == "BTC/USDT" }
        // Clicks toggle: ETH is ticked once, and BTC ends ticked after tick, untick, tick.
        eth.performClick(); btc.performClick(); btc.performClick(); btc.performClick() // BTC unticked once
        // Adds the ticked pairs as favorites.
        page.findViewById<View>(R.id.btn_add).performClick()

        val list = page.findViewById<RecyclerView>(R.id.rv_favorites)
        val adapter = list.adapter as TickerAdapter
        waitFor { page.findViewById<View>(R.id.layout_favorites).visibility == View.VISIBLE && adapter.itemCount == 2 }
        assertEquals(listOf("ETH_USDT", "BTC_USDT"), HomeEndpoints.favorites())

        // A long press on a row opens a popup, and the action is clicked in the latest popup
        // window Robolectric recorded.
        fun longPress(position: Int, action: Int) {
            list.measure(0, 0); list.layout(0, 0, 1000, 1000)
            list.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(action).performClick()
        }
        // Moves BTC, at position 1, to the top.
        longPress(1, R.id.tv_top)
        waitFor { adapter.getItem(0)?.symbol == "BTC_USDT" }
        // Position 1 now holds ETH, so removing it leaves only BTC.
        longPress(1, R.id.tv_remove)
        waitFor { adapter.itemCount == 1 }
        assertEquals(listOf("BTC_USDT"), HomeEndpoints.favorites())
    }
}
