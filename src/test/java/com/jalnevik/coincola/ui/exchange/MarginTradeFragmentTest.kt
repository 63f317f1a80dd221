/*
 * Drives the margin trade page inside the main activity's exchange tab as a signed-in user. It
 * checks three things: a limit order that can't match rests in the open orders and holds margin
 * funds; an order above the margin balance brings up a dialog that sends the user to a transfer
 * for the pair; and the funds tab lists the pair's two coins. Each test sets balances and a maker
 * sell before calling open. open must run before text, order or rows, since they read the page it
 * stores.
 */
package com.jalnevik.coincola.ui.exchange

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.ExchangeEndpoints
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.exchange.view.IncreaseBalanceDialog
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.UserSession

/**
 * The exchange tab's margin trade page, opened by the intent MainActivity is given (page_index 1,
 * trade_type MARGIN, symbol), signed in, against the stand-in's order book and margin balances.
 */
@RunWith(RobolectricTestRunner::class)
class MarginTradeFragmentTest {

    private lateinit var page: View

    @Before
    fun signIn() {
        val token = AccountEndpoints.signUp("Max", "max@example.com", "secret1")
        UserSession.getInstance().signIn(token, AccountEndpoints.id(token), "Max", "max@example.com", null, null, false)
        // Drops view models kept by the application from earlier tests, so the page's models are
        // made again for this user.
        ColaApplication.viewModelStoreOwner.viewModelStore.clear()
    }

    private fun text(id: Int) = page.findViewById<TextView>(id).text.toString()

    /** Opens the margin page on symbol and waits for its ticker and the pair's quote balance. */
    private fun open(symbol: String): ExchangeTradeFragment<*> {
        // MainActivity is built only once the app config has loaded.
        waitFor { AppConfig.instance.isInitialized() }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The extras arrive as a new intent to the already running activity, choosing page 1, the
        // margin type and the pair.
        controller.newIntent(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_PAGE_INDEX, 1).putExtra(MainActivity.EXTRA_TRADE_TYPE, "MARGIN")
            .putExtra(MainActivity.EXTRA_SYMBOL, symbol))
        val container = controller.get().supportFragmentManager.fragments.first { it is ExchangeContainerFragment }
        // The container adds its child pages after setup, so wait until the margin page has a
        // view.
        waitFor { container.childFragmentManager.fragments.any { it is MarginTradeFragment && it.view != null } }
        val trade = container.childFragmentManager.fragments.first { it is MarginTradeFragment } as ExchangeTradeFragment<*>
        page = trade.requireView()
        // The page is ready when the title shows the pair with a slash (MGA_USDT as MGA/USDT), the
        // latest price has replaced "--", and the available balance has loaded.
        waitFor { text(R.id.tv_symbol) == symbol.replace("_", "/") && text(R.id.tv_latest_price) != "--" && text(R.id.tv_available).isNotEmpty() }
        return trade
    }

    private fun order(price: String, qty: String) {
        page.findViewById<EditText>(R.id.et_price).setText(price)
        page.findViewById<EditText>(R.id.et_qty).setText(qty)
        page.findViewById<View>(R.id.btn_trade).performClick()
    }

    /**
     * A RecyclerView creates child rows only once it is measured and laid out. The 5000-pixel
     * height leaves room for the rows, and childCount counts the rows laid out, not the adapter's
     * items.
     */
    private fun rows(list: RecyclerView): Int {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return list.childCount
    }

    @Test
    fun aMarginLimitOrderShowsInOpenOrdersAndHoldsTheMarginBalance() {
        WalletEndpoints.setBalance("MARGIN:MGA_USDT:USDT", "100")
        WalletEndpoints.setBalance("EXCHANGE:USDT", "100")
        // The only ask is at 30, so a buy at 20 can't match and stays open.
        ExchangeEndpoints.addMakerOrder("MGA_USDT", "SELL", "30", "5")
        open("MGA_USDT")
        assertEquals("100 USDT", text(R.id.tv_available))
        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        page.findViewById<View>(R.id.hide_check_box).performClick() // this pair's orders only

        order("20", "3")
        waitFor { rows(list) == 1 }
        // The order holds 20 × 3 = 60 of the 100 margin USDT, leaving 40.
        waitFor { text(R.id.tv_available) == "40 USDT" }
        assertEquals("40", WalletEndpoints.balance("MARGIN:MGA_USDT:USDT").stripTrailingZeros().toPlainString())
        // The exchange account keeps its 100: the hold comes from the margin account only.
        assertEquals("100", WalletEndpoints.balance("EXCHANGE:USDT").stripTrailingZeros().toPlainString())
        assertEquals("MGA/USDT", list.getChildAt(0).findViewById<TextView>(R.id.tv_symbol).text.toString())
    }

    @Test
    fun moreThanTheMarginBalanceOffersATransferOnThePair() {
        // 10 USDT can't cover 20 × 3 = 60, so the order brings up the top-up dialog.
        WalletEndpoints.setBalance("MARGIN:MGB_USDT:USDT", "10")
        ExchangeEndpoints.addMakerOrder("MGB_USDT", "SELL", "30", "5")
        val trade = open("MGB_USDT")
        order("20", "3")
        waitFor { trade.childFragmentManager.fragments.any { it is IncreaseBalanceDialog && it.dialog != null } }
        val dialog = (trade.childFragmentManager.fragments.first { it is IncreaseBalanceDialog } as IncreaseBalanceDialog).dialog!!
        // On a margin pair the dialog hides the deposit button and keeps the transfer.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_deposit).visibility)
        // The margin balance is untouched at 10.
        assertEquals("10", WalletEndpoints.balance("MARGIN:MGB_USDT:USDT").stripTrailingZeros().toPlainString())
        dialog.findViewById<View>(R.id.btn_transfer).performClick()
        // Robolectric records the intent of the activity the button started.
        val transfer = shadowOf(trade.requireActivity()).nextStartedActivity
        assertEquals(WalletOperatorActivity::class.java.name, transfer.component!!.className)
        assertEquals("MGB_USDT", transfer.getStringExtra("symbol"))
        assertEquals("MARGIN", transfer.getStringExtra("asset_type"))
    }

    @Test
    fun theFundsTabShowsThePairsMarginCoins() {
        // Margin balances are keyed MARGIN:<pair>:<coin>, one for each coin of the pair.
        WalletEndpoints.setBalance("MARGIN:MGC_USDT:MGC", "2")
        WalletEndpoints.setBalance("MARGIN:MGC_USDT:USDT", "50")
        ExchangeEndpoints.addMakerOrder("MGC_USDT", "SELL", "30", "5")
        open("MGC_USDT")
        // Tab 1 is the funds tab.
        page.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        // The funds view appears only after the tab switch, so each poll lays the page out again
        // before reading it. Each coin of the pair gets a line, the base coin first, with its
        // balance before the slash.
        waitFor { page.measure(0, 0); page.layout(0, 0, 1000, 5000); page.findViewById<TextView?>(R.id.tv_funds)?.text?.toString() == "MGC  2 / 0\nUSDT  50 / 0" }
    }
}
