/*
 * Robolectric tests of the wallet ledger screen, which seed entries through WalletEndpoints, build
 * WalletDetailListActivity from its intent and read rows back as "type|quantity" strings through
 * the rows helper. One test checks the order and signed amounts of three entries, narrows them
 * with the type filter dialog and opens one entry's detail. The other checks that the title menu
 * hides the margin ledger until the margin_opened preference is set, and then lists a loan in it.
 */
package com.jalnevik.coincola.ui.wallet

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.TransactionsBean
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.ui.wallet.dialog.WalletDetailFilterDialog
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletDetailListActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Waits until the adapter reports count items, then lays the list out by hand so that child
     * views exist to be read; only laid-out children are returned.
     */
    private fun rows(activity: Activity, count: Int): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.adapter?.itemCount == count }
        // Zero specs are UNSPECIFIED, and the 5000-pixel-tall layout leaves room for every row
        // these tests expect, so none is left unbound.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { i ->
            listOf(R.id.tv_type, R.id.tv_quantity).joinToString("|") { list.getChildAt(i).findViewById<TextView>(it).text }
        }
    }

    @Test
    fun theLedgerListsEachOperationAndFiltersByType() {
        WalletEndpoints.setBalance("OTC:ADA", "50")
        // The deposit is created as CONFIRMING and then moved to SUCCEEDED through the id that
        // transfer returns.
        val deposit = WalletEndpoints.transfer("OTC", "EXTERNAL_DEPOSIT", "CONFIRMING", "ADA", "20", "0", "AAddr", "0x1")
        WalletEndpoints.setStatus(deposit, "SUCCEEDED")
        WalletEndpoints.transfer("OTC", "EXTERNAL_WITHDRAW", "PENDING", "ADA", "5", "1", "AAddr2", null)
        WalletEndpoints.transfer("OTC", "INTERNAL_WITHDRAW", "SUCCEEDED", "ADA", "4", "0", "user7", null)

        val activity = Robolectric.buildActivity(WalletDetailListActivity::class.java,
            WalletDetailListActivity.createIntent(app, "ADA", "OTC")).setup().get()
        // The newest entry comes first, and each raw type shows under its ledger name. The
        // withdrawal's -6 is its quantity 5 plus the 1 passed after it.
        assertEquals(listOf("PLATFORM_OUT|-4 ADA", "NETWORK_OUT|-6 ADA", "NETWORK_IN|+20 ADA"), rows(activity, 3))

        activity.findViewById<TextView>(R.id.transaction_type_text).performClick()
        // The filter dialog is added asynchronously, so its grid can only be looked up once the
        // fragment has a view.
        waitFor { activity.supportFragmentManager.findFragmentByTag("WalletSearchDialog")?.view != null }
        val grid = (activity.supportFragmentManager.findFragmentByTag("WalletSearchDialog") as WalletDetailFilterDialog)
            .requireView().findViewById<GridView>(R.id.conditions_gv)
        // Looks up the grid position whose menu value is NETWORK_OUT rather than relying on a
        // fixed index.
        val withdrawals = (0 until grid.adapter.count).first { grid.adapter.getItem(it).let { m -> (m as com.jalnevik.coincola.bean.common.ActionMenu<*>).value == "NETWORK_OUT" } }
        grid.performItemClick(grid, withdrawals, withdrawals.toLong())
        assertEquals("Withdrawal", activity.findViewById<TextView>(R.id.transaction_type_text).text.toString())
        // Only the withdrawal survives the filter, so rows now waits for exactly one item.
        assertEquals(listOf("NETWORK_OUT|-6 ADA"), rows(activity, 1))

        activity.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("com.jalnevik.coincola.ui.wallet.WalletDetailActivity", opened.component!!.className)
        // The detail screen receives the tapped entry as a parcelable under the TransactionsBean
        // key.
        assertEquals("NETWORK_OUT", opened.getParcelableExtra<TransactionsBean>("TransactionsBean")!!.type)
    }

    @Test
    fun theMarginLedgerIsOfferedOnlyOnceMarginIsOpened() {
        val activity = Robolectric.buildActivity(WalletDetailListActivity::class.java,
            WalletDetailListActivity.createIntent(app, assetType = "EXCHANGE")).setup().get()
        // The exchange ledger has loaded before the user switches: a later answer of it would replace the margin one.
        waitFor { activity.findViewById<RecyclerView>(R.id.recycler_view).adapter != null }
        val title = activity.findViewById<TextView>(R.id.title_text)
        title.performClick()
        // The margin option stays hidden while margin is not opened; the second click closes the
        // menu again.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.margin_option).visibility)
        title.performClick()

        // commit writes the preference synchronously, so it is in place before the menu is
        // reopened.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putBoolean("margin_opened", true).commit()
        WalletEndpoints.lend("SOL_USDT", "SOL", "3", "0.02", 0)
        title.performClick()
        activity.findViewById<TextView>(R.id.margin_option).performClick()
        assertEquals("Margin ledger", title.text.toString())
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        // rows is given the loaded count so that it does not wait for a fixed number; the newest
        // row is the 3 SOL borrowed.
        assertEquals("BORROW|+3 SOL", rows(activity, list.adapter!!.itemCount).first())
    }
}
