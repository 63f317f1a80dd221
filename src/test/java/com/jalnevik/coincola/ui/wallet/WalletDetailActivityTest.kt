/*
 * Builds transaction beans by hand and opens WalletDetailActivity with each one. The first test
 * records a trade on the server and passes an OTC purchase linked to it. It checks the action
 * label, the unit price and counterparty rows, and that tapping the order number opens
 * OrderDetailActivity for that trade. The second test passes an external deposit with no address
 * or txid and checks that tapping those rows leaves the clipboard empty. row searches the view
 * tree for the labelled row.
 */
package com.jalnevik.coincola.ui.wallet

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.bean.wallet.OtcTransactionsBean
import com.jalnevik.coincola.bean.wallet.TransactionsBean
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.OrderListEndpoints
import com.jalnevik.coincola.ui.message.OrderDetailActivity
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class WalletDetailActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** The row whose label reads [name], among the inflated stubs. */
    private fun row(root: View, name: String): View? = when {
        // A view matches when the first tv_name found under it reads name; the id check stops the
        // label itself from matching, so the result is a container whose tv_value is then read.
        root.findViewById<TextView>(R.id.tv_name)?.text == name && root.id != R.id.tv_name -> root
        // Otherwise the children are searched depth first in order, and the first match wins.
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { row(root.getChildAt(it), name) }
        else -> null
    }

    @Test
    fun anOtcPurchaseShowsItsTradeAndOpensTheOrder() {
        AppTestEnv.awaitWork(app, "config")
        val token = AccountEndpoints.signUp("wendy", "wendy@example.com", "secret1")
        // The token and user id are committed into user_session before the page loads anything.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).putString("user_id", AccountEndpoints.id(token)).commit()
        // The trade totals 300 for 2 LTC, which matches the unit price of 150 set on the bean
        // below.
        val tradeId = OrderListEndpoints.addTrade(AccountEndpoints.id(token), "walt", "BUY", "LTC", "300", "2", "PLACED_ORDER", System.currentTimeMillis())
        val entry = OtcTransactionsBean().apply {
            type = "BUY"; crypto_currency = "LTC"; quantity = BigDecimal("2")
            trade = OtcTransactionsBean.TradeInfo().apply {
                // The server returns the trade id as a string, which the bean stores as a Long.
                id = tradeId.toLong(); currency = "USD"; setPrice(BigDecimal("150"))
                user = TransactionsBean.UserInfo().apply { id = "walt"; name = "walt" }
            }
        }

        val activity = Robolectric.buildActivity(WalletDetailActivity::class.java,
            WalletDetailActivity.createIntent(app, entry)).setup().get()
        val content = activity.findViewById<View>(android.R.id.content)
        // A BUY entry is labelled Trade in.
        assertEquals("Trade in", activity.findViewById<TextView>(R.id.tv_action).text.toString())
        assertEquals("150 USD", row(content, "Unit price")!!.findViewById<TextView>(R.id.tv_value).text.toString())
        assertEquals("walt", row(content, "Counterparty")!!.findViewById<TextView>(R.id.tv_value).text.toString())

        row(content, "Order no.")!!.findViewById<View>(R.id.la_value).performClick()
        // The order page starts asynchronously, so the test peeks without consuming until an
        // intent is queued.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, opened.component!!.className)
        // The opened order carries the trade whose id was recorded above.
        assertEquals(tradeId, opened.getParcelableExtra<AdvertiseTradeBean>("trade")!!.id)
    }

    @Test
    fun aDepositWithoutTransferInfoLetsItsAddressAndTxidBeTapped() {
        // As the records list passes an external deposit the server sent without its tx.
        val entry = TransactionsBean().apply {
            // The bean sets no address or tx fields, only type, coin, quantity and a zero fee.
            type = "EXTERNAL_DEPOSIT"; crypto_currency = "USDT"; quantity = BigDecimal("25"); fee = BigDecimal.ZERO
        }
        val activity = Robolectric.buildActivity(WalletDetailActivity::class.java,
            WalletDetailActivity.createIntent(app, entry)).setup().get()
        val content = activity.findViewById<View>(android.R.id.content)
        // Both rows are tapped even though their values are empty.
        listOf("From address", "TXID").forEach { row(content, it)!!.findViewById<View>(R.id.la_value).performClick() }
        // There is nothing to copy.
        assertFalse(app.getSystemService(ClipboardManager::class.java).hasPrimaryClip())
    }
}
