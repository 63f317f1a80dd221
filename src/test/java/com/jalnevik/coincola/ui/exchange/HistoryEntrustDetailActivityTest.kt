/*
 * Places a limit buy through the app's API against two resting sell orders added through
 * ExchangeEndpoints, then opens the order's detail page and checks what it shows. The buy for 2.5
 * at up to 110 takes the whole ask at 100 and 1.5 of the ask at 110, so the order ends filled with
 * two fills.
 */
package com.jalnevik.coincola.ui.exchange

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.ExchangeEndpoints
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryEntrustDetailActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aLimitBuyThatTookTwoAsksShowsItsTwoFills() {
        // Empties the book so only the two asks below can match.
        ExchangeEndpoints.clear()
        WalletEndpoints.setBalance("EXCHANGE:USDT", "500")
        WalletEndpoints.setBalance("EXCHANGE:BTC", "0")
        ExchangeEndpoints.addMakerOrder("BTC_USDT", "SELL", "110", "2")
        ExchangeEndpoints.addMakerOrder("BTC_USDT", "SELL", "100", "1")
        val order = runBlocking {
            RetrofitClient.instance.exchangeKTApi.createOrder("BTC_USDT", "BUY", "LIMIT", null, "110", "2.5", null, 0)!!.data!!
        }
        // The buy cost 1 × 100 + 1.5 × 110 = 265, so 500 − 265 leaves 235.
        assertEquals("235", WalletEndpoints.balance("EXCHANGE:USDT").stripTrailingZeros().toPlainString())

        val activity = Robolectric.buildActivity(
            HistoryEntrustDetailActivity::class.java,
            HistoryEntrustDetailActivity.createIntent(app, "EXCHANGE", order)
        ).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("Filled", text(R.id.tv_order_status))
        assertEquals("BTC/USDT", text(R.id.tv_symbol))
        // The average price is 265 / 2.5 = 106.
        assertEquals("106", text(R.id.tv_avg_price))
        assertEquals("2.5", text(R.id.tv_executed_quantity))
        val fills = activity.findViewById<RecyclerView>(R.id.rv_transactions)
        // The fills load after the page is set up, so the test polls until both rows are in the
        // adapter.
        waitFor { fills.adapter!!.itemCount == 2 }
    }
}
