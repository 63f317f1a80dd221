/*
 * Checks that a pair's market page and the exchange tab's trade page show the book, trades,
 * candles and prices, and that they change when later orders fill or the book changes, without
 * reopening the page. Each test signs in a new user and funds them before making trades through
 * the app's API against maker orders added through ExchangeEndpoints. The second test also
 * restarts the market feed and waits for the page to receive the next book change after it
 * reconnects.
 */
package com.jalnevik.coincola.ui.exchange.kline

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.ExchangeEndpoints
import com.jalnevik.coincola.stub.server.HomeEndpoints
import com.jalnevik.coincola.stub.server.MarketFeedStandIn
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.exchange.ExchangeContainerFragment
import com.jalnevik.coincola.ui.exchange.SpotTradeFragment
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import session.UserSession

/**
 * A pair's market page and the trade page, kept up to date by the market-data feed
 * (the stand-in's WebSocket) as orders fill.
 */
@RunWith(RobolectricTestRunner::class)
class KLineActivityTest {

    @Before
    fun signIn() {
        val token = AccountEndpoints.signUp("Kai", "kai@example.com", "secret1")
        UserSession.getInstance().signIn(token, AccountEndpoints.id(token), "Kai", "kai@example.com", null, null, false)
        // Drops view models kept from earlier tests, so they are made again for this user.
        ColaApplication.viewModelStoreOwner.viewModelStore.clear()
        // 1,000,000 USDT and 10 BTC cover every buy below, including the ETH_BTC buy, which is
        // paid in BTC.
        WalletEndpoints.setBalance("EXCHANGE:USDT", "1000000")
        WalletEndpoints.setBalance("EXCHANGE:BTC", "10")
    }

    private fun buy(symbol: String, price: String, qty: String) = runBlocking {
        RetrofitClient.instance.exchangeKTApi.createOrder(symbol, "BUY", "LIMIT", null, price, qty, null, 0)!!.data!!
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The texts of id in the first row of the list or container. */
    private fun first(group: ViewGroup, id: Int): String {
        // Lays the group out first so its rows exist. An empty group gives "", so a waitFor keeps
        // polling instead of failing.
        group.measure(0, 0)
        group.layout(0, 0, 1000, 3000)
        return group.getChildAt(0)?.let { text(it, id) } ?: ""
    }

    @Test
    fun theMarketPageShowsCandlesBookAndTradesAndFollowsNewFills() {
        // The book is asks of 150 × 1, 152 × 1 and 155 × 2, plus a bid of 140 × 3.
        ExchangeEndpoints.addMakerOrder("SOL_USDT", "SELL", "150", "1")
        ExchangeEndpoints.addMakerOrder("SOL_USDT", "SELL", "152", "1")
        ExchangeEndpoints.addMakerOrder("SOL_USDT", "SELL", "155", "2")
        ExchangeEndpoints.addMakerOrder("SOL_USDT", "BUY", "140", "3")
        // Leaves 0.5 of the ask at 150.
        buy("SOL_USDT", "150", "0.5")
        buy("SOL_USDT", "152", "1") // 0.5 at 150, 0.5 at 152
        ExchangeEndpoints.publishCoin("SOL", mapOf("title" to "Solana", "introduction" to "A fast chain."))
        HomeEndpoints.setFavorites(listOf("ETH_USDT"))

        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        val activity = Robolectric.buildActivity(KLineActivity::class.java, KLineActivity.newIntent(app, "SOL_USDT", "EXCHANGE")).setup().get()
        val page = activity.supportFragmentManager.fragments.first { it is PortraitKLineFragment }.requireView()
        val candles = page.findViewById<RecyclerView>(R.id.rv_kline)
        val book = page.findViewById<ViewGroup>(R.id.container)
        val asks = book.findViewById<ViewGroup>(R.id.sell_container)
        val bids = book.findViewById<ViewGroup>(R.id.buy_container)
        val trades = book.findViewById<RecyclerView>(R.id.rv_trades)
        // The three views update separately from the feed, so wait until each shows the last fill
        // at 152.
        waitFor { first(candles, R.id.tv_close) == "152" && first(asks, R.id.tv_price) == "152" && first(trades, R.id.tv_price) == "152" }
        // The candle opened on the first fill, at 150.
        assertEquals("150", first(candles, R.id.tv_open))
        // The ask at 152 has 0.5 left after the second buy.
        assertEquals("0.5", first(asks, R.id.tv_qty))
        assertEquals("140", first(bids, R.id.tv_price))
        // Each level draws the bar of its volume behind it, though the row has no background.
        var bars = 0
        asks.draw(object : Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            override fun drawRect(rect: RectF, paint: Paint) { bars++ }
        })
        assertTrue(bars > 0)
        // Trades are listed newest first: 152 and 150 from the second buy, then 150 from the
        // first.
        assertEquals(listOf("152", "150", "150"), (0..2).map { text(trades.getChildAt(it), R.id.tv_price) })
        waitFor { text(page.findViewById(R.id.market_view), R.id.tv_price) == "152" } // the ticker comes on its own channel

        buy("SOL_USDT", "155", "1") // 0.5 at 152, 0.5 at 155: the feed brings the new fills
        // The ask at 155 now leads the book.
        waitFor { first(candles, R.id.tv_close) == "155" && first(asks, R.id.tv_price) == "155" && first(trades, R.id.tv_price) == "155" }
        // Its 2, less the 0.5 just bought, leaves 1.5.
        assertEquals("1.5", first(asks, R.id.tv_qty))
        waitFor { text(page.findViewById(R.id.market_view), R.id.tv_price) == "155" }

        // Tab 2 shows the coin's introduction published above.
        page.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        waitFor { text(page, R.id.tv_introduction) == "A fast chain." }
        page.findViewById<View>(R.id.favorite_button).performClick()
        // Starring SOL adds it after the ETH_USDT favorite set above.
        waitFor { HomeEndpoints.favorites() == listOf("ETH_USDT", "SOL_USDT") }
    }

    @Test
    fun theTradePagesBookAndPriceFollowTheFeed() {
        // The single ask the trade page starts with.
        ExchangeEndpoints.addMakerOrder("ETH_BTC", "SELL", "0.0431", "1")
        waitFor { AppConfig.instance.isInitialized() }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_PAGE_INDEX, 1).putExtra(MainActivity.EXTRA_SYMBOL, "ETH_BTC"))
        val container = controller.get().supportFragmentManager.fragments.first { it is ExchangeContainerFragment }
        waitFor { container.childFragmentManager.fragments.any { it is SpotTradeFragment && it.view != null } }
        val page = container.childFragmentManager.fragments.first { it is SpotTradeFragment }.requireView()
        val bestAsk = { text(page.findViewById(R.id.layout_sell1), R.id.tv_price) }
        // The book pads prices to six decimals, so 0.0431 shows as 0.043100.
        waitFor { text(page, R.id.tv_symbol) == "ETH/BTC" && bestAsk() == "0.043100" }

        ExchangeEndpoints.addMakerOrder("ETH_BTC", "SELL", "0.0421", "1")
        // The lower ask becomes the best one.
        waitFor { bestAsk() == "0.042100" }
        buy("ETH_BTC", "0.0421", "1")
        // Buying all of it removes that ask, so the best ask goes back to 0.0431, and the latest
        // price shows the fill without padding.
        waitFor { bestAsk() == "0.043100" && text(page, R.id.tv_latest_price) == "0.0421" }

        MarketFeedStandIn.start() // the feed goes away with a close frame (1001), as when the server restarts
        ExchangeEndpoints.addMakerOrder("ETH_BTC", "SELL", "0.0411", "1")
        waitFor { bestAsk() == "0.041100" } // pushed once the app has reconnected, 3 s later
    }
}
