/*
 * Tests EntrustActivity's spot order lists for the ETH_BTC pair. Orders are placed through the
 * exchange API and balances are read from the wallet data. open() starts the activity on a pager
 * page and twice waits for the HTTP client to have no running calls. choose() clicks items in the
 * page's drop-down menus to filter by pair, status or time. One test cancels open orders one at a
 * time and then all together, checking that the held ETH comes back. The other filters the history
 * by status and opens a cancelled order's details.
 */
package com.jalnevik.coincola.ui.exchange

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.ExchangeEndpoints
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.ui.exchange.adapter.EntrustOrderAdapter
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EntrustActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Places an ETH_BTC LIMIT order through the API and returns its data. The !! operators fail
     * the test at once if the call or its data is null.
     */
    private fun order(side: String, price: String, qty: String) = runBlocking {
        RetrofitClient.instance.exchangeKTApi.createOrder("ETH_BTC", side, "LIMIT", null, price, qty, null, 0)!!.data!!
    }

    /** Page index of the spot order lists (0 open, 1 history), its view. */
    private fun open(index: Int): View {
        waitFor { AppConfig.instance.isInitialized() } // the pair menu lists the config's pairs
        val activity = Robolectric.buildActivity(EntrustActivity::class.java, EntrustActivity.newIntent(app, "EXCHANGE")).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = index
        val page = (pager.adapter!!.instantiateItem(pager as ViewGroup, index) as EntrustListFragment).requireView()
        // The page's first load (every pair) must not land after, and over, the filtered one.
        repeat(2) { Thread.sleep(100); waitFor { RetrofitClient.instance.okHttpClient.dispatcher.runningCallsCount() == 0 } }
        return page
    }

    /** Picks option item of the page's drop-down menu tab (0 pair, 1 status, 2 time). */
    private fun choose(page: View, tab: Int, item: Int) {
        // The drop-down menu's second child holds one ListView per tab, in tab order.
        val menus = page.findViewById<ViewGroup>(R.id.drop_down_menu).getChildAt(1) as ViewGroup
        (menus.getChildAt(tab) as ListView).performItemClick(null, item, item.toLong())
    }

    /**
     * The coin's EXCHANGE balance as plain text with trailing zeros removed, so 7.000 reads as 7.
     */
    private fun available(coin: String) = WalletEndpoints.balance("EXCHANGE:$coin").stripTrailingZeros().toPlainString()

    @Test
    fun openOrdersOfAPairAreCancelledByATapThenAllAtOnce() {
        WalletEndpoints.setBalance("EXCHANGE:ETH", "10")
        // 10 ETH, of which the three sells of 1, 2 and 3 ETH hold 6, leaving 4 available.
        order("SELL", "0.07", "1"); order("SELL", "0.08", "2"); order("SELL", "0.09", "3")
        val page = open(0)
        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        choose(page, 0, 3) // All pairs, BTC/USDT, ETH/USDT, ETH/BTC
        waitFor { list.adapter!!.itemCount == 3 }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // the newest: 3 ETH at 0.09
        waitFor { list.adapter!!.itemCount == 2 }
        // Cancelling the 3 ETH order returns it: 4 + 3 = 7.
        assertEquals("7", available("ETH"))

        page.findViewById<View>(R.id.cancel_all_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirmation names the pair that the page is filtered on.
        assertEquals("Cancel all open ETH/BTC orders?", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // Confirming cancels the two remaining orders, so all 10 ETH are available again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { list.adapter!!.itemCount == 0 }
        assertEquals("10", available("ETH"))
    }

    @Test
    fun historyFiltersFilledFromCancelledAndATapOpensTheOrdersFills() {
        WalletEndpoints.setBalance("EXCHANGE:ETH", "10")
        ExchangeEndpoints.addMakerOrder("ETH_BTC", "BUY", "0.05", "1")
        // The resting BUY of 1 ETH at 0.05 matches this SELL at the same price. The second SELL is
        // then cancelled, so the history holds one FILLED order and one CANCELLED order.
        order("SELL", "0.05", "1")
        val cancelled = order("SELL", "0.06", "2")
        runBlocking { RetrofitClient.instance.exchangeKTApi.cancelOrder(cancelled.id, "ETH_BTC") }
        val page = open(1)
        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        choose(page, 0, 3)
        // The cancelled order is the newest, so it heads the history once the pair filter has
        // applied.
        waitFor { (list.adapter as EntrustOrderAdapter).getItem(0)?.id == cancelled.id }
        choose(page, 1, 1) // All statuses, Filled, Cancelled
        // itemCount is checked first, because getItem(0)!! throws on an empty list.
        waitFor { list.adapter!!.itemCount >= 1 && (list.adapter as EntrustOrderAdapter).getItem(0)!!.status.name == "FILLED" }
        choose(page, 1, 2)
        // Status item 2 shows the cancelled orders only, with the cancelled order first again.
        waitFor { (list.adapter as EntrustOrderAdapter).getItem(0)?.id == cancelled.id }

        // Tapping a history row starts HistoryEntrustDetailActivity. Building it with setup()
        // checks that it opens from that intent without throwing.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = shadowOf(page.context as android.app.Activity).nextStartedActivity
        assertEquals(HistoryEntrustDetailActivity::class.java.name, detail.component!!.className)
        Robolectric.buildActivity(HistoryEntrustDetailActivity::class.java, detail).setup()
    }
}
