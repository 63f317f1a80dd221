/*
 * Robolectric tests of WalletOperatorActivity, which is opened through its two intent builders:
 * one with an asset bean and account, the other with a margin pair symbol. Each takes an operator
 * number that picks the starting tab. The tests read the tab titles through the tabs helper and
 * the pager's current page, then drive the page fragments found in the activity's fragment
 * manager. Two of them record every text change of a view after a coin switch, which checks that
 * an answer for a coin tapped earlier never reaches the screen.
 */
package com.jalnevik.coincola.ui.wallet

import android.content.Context
import android.view.View
import androidx.core.widget.doAfterTextChanged
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.ui.wallet.fragment.MarginBorrowFragment
import com.jalnevik.coincola.ui.wallet.fragment.MarginRepayFragment
import com.jalnevik.coincola.ui.wallet.fragment.TransformFragment
import com.jalnevik.coincola.view.toast.ToastDialog
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The wallet operator screen as the wallet tab's rows and buttons open it (after the join: it
 * hosts WithdrawFragment). Needs: WalletOperatorActivity in the build (manifest entry and
 * WalletModule injector are in), the stand-in's remote config (BTC and USDT on OTC).
 */
@RunWith(RobolectricTestRunner::class)
class WalletOperatorActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Returns the tab titles in order, as the TabLayout holds them.
     */
    private fun tabs(activity: WalletOperatorActivity): List<String> {
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun anOtcCoinOpensOnTheTabItsOperatorNamesAndItsRecordsOnTheHistory() {
        // Waits for the app's "config" background work, so that the coin settings the tabs depend
        // on are loaded.
        AppTestEnv.awaitWork(app, "config")
        WalletEndpoints.setBalance("OTC:USDT", "12")
        // As an asset row opens it: operator 3 is the transfer tab, there for a coin both accounts list.
        val activity = Robolectric.buildActivity(WalletOperatorActivity::class.java, WalletOperatorActivity.newIntentWithAsset(
            app, AssetItemBean(cryptoCurrency = "USDT", available = "12"), "OTC", 3)).setup().get()
        assertEquals(listOf("Deposit", "Withdraw", "Transfer"), tabs(activity))
        // Page index 2 is the third tab, Transfer, the one the operator passed in names.
        assertEquals(2, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
        // The header total fills in from the OTC balance of 12 set above.
        waitFor { activity.findViewById<android.widget.TextView>(R.id.tv_total).text.toString() == "12" }

        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 0
        // The records button is pressed on the deposit page and opens the transfer history.
        activity.findViewById<View>(R.id.btn_records).performClick()
        assertEquals(TransferHistoryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aMarginPairPickedOnTheWalletTabOpensItsRepayTab() {
        // Margin balances are keyed as account, pair and coin joined by colons.
        WalletEndpoints.setBalance("MARGIN:WOP_USDT:WOP", "1")
        val activity = Robolectric.buildActivity(WalletOperatorActivity::class.java,
            WalletOperatorActivity.newIntentWithSymbol(app, "WOP_USDT", "MARGIN", 5)).setup().get()
        // A margin pair gets its own tab set. Operator 5 lands on index 2, Repay, and the
        // single-asset header is hidden.
        assertEquals(listOf("Transfer", "Borrow", "Repay"), tabs(activity))
        assertEquals(2, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.asset_header).visibility)
    }

    @Test
    fun theMarginPagesSwitchToThePairsSecondCoin() {
        WalletEndpoints.setBalance("MARGIN:WOQ_USDT:WOQ", "1")
        WalletEndpoints.setBalance("EXCHANGE:WOQ", "1")
        val activity = Robolectric.buildActivity(WalletOperatorActivity::class.java,
            WalletOperatorActivity.newIntentWithSymbol(app, "WOQ_USDT", "MARGIN", 4)).setup().get()
        // Each margin page paired with the option that selects the pair's second coin, USDT.
        listOf(TransformFragment::class.java to R.id.rb_crypto_right, MarginBorrowFragment::class.java to R.id.rb_borrow_long,
            MarginRepayFragment::class.java to R.id.rb_repay_quote).forEach { (type, option) ->
            val page = activity.supportFragmentManager.fragments.first { type.isInstance(it) }.requireView()
            // The option is shown only once the page has loaded its pair, so it is clicked only
            // after it becomes visible.
            waitFor { page.findViewById<View>(option).visibility == View.VISIBLE }
            page.findViewById<View>(option).performClick()
            assertEquals("USDT", page.findViewById<android.widget.TextView>(R.id.tv_crypto_currency).text.toString())
        }
        // The repay choices name their coins.
        val repay = activity.supportFragmentManager.fragments.first { it is MarginRepayFragment }.requireView()
        assertEquals(listOf("Repay WOQ", "Repay USDT"),
            listOf(R.id.rb_repay_base, R.id.rb_repay_quote).map { repay.findViewById<android.widget.TextView>(it).text.toString() })
    }

    @Test
    fun theRepayPageShowsTheLoanOfTheCoinTappedLast() {
        // Two loans on one pair, 2 WOR and 30 USDT, give each coin a loan amount the repay page
        // can tell apart.
        WalletEndpoints.lend("WOR_USDT", "WOR", "2", "0.1", 0)
        WalletEndpoints.lend("WOR_USDT", "USDT", "30", "0.1", 0)
        // Opened on the borrow tab: the repay page beside it loads the first coin's loan.
        val activity = Robolectric.buildActivity(WalletOperatorActivity::class.java,
            WalletOperatorActivity.newIntentWithSymbol(app, "WOR_USDT", "MARGIN", 4)).setup().get()
        // The pager keeps the page beside the borrow tab alive, so the repay fragment already
        // exists with its view.
        val page = activity.supportFragmentManager.fragments.first { it is MarginRepayFragment }.requireView()
        val borrowed = page.findViewById<android.widget.TextView>(R.id.tv_borrowed)
        waitFor { borrowed.text.toString() == "2" }
        // On the repay tab, which asks for that loan again, the second coin is tapped at once: only its loan shows.
        val shown = mutableListOf<String>()
        // Every later text of the borrowed field is recorded, so that a late answer for WOR would
        // appear as "2".
        borrowed.doAfterTextChanged { shown += it.toString() }
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        page.findViewById<View>(R.id.rb_repay_quote).performClick()
        // An amount typed and Repay tapped before that loan has come only warns: nothing is repaid.
        page.findViewById<android.widget.EditText>(R.id.et_repay_qty).setText("5")
        page.findViewById<View>(R.id.btn_repay).performClick()
        waitFor { "30" in shown }
        // Compared as a set: the placeholder may show more than once, but "2" must never come back
        // after the switch to USDT.
        assertEquals(setOf("--", "30"), shown.toSet())
        assertEquals(listOf("That is more than can be repaid"), ShadowDialog.getShownDialogs().filterIsInstance<ToastDialog>()
            .map { it.findViewById<android.widget.TextView>(R.id.tv_message).text.toString() })
        // The USDT margin balance still equals the 30 lent, so the 5 typed was not repaid.
        assertEquals("30", WalletEndpoints.balance("MARGIN:WOR_USDT:USDT").toPlainString())
    }

    @Test
    fun theTransferPageShowsWhatTheCoinTappedLastCanSend() {
        WalletEndpoints.setBalance("MARGIN:WOT_USDT:WOT", "0.015")
        WalletEndpoints.setBalance("MARGIN:WOT_USDT:USDT", "40")
        val activity = Robolectric.buildActivity(WalletOperatorActivity::class.java,
            WalletOperatorActivity.newIntentWithSymbol(app, "WOT_USDT", "MARGIN", 0)).setup().get()
        // Operator 0 opens on the transfer page.
        val page = activity.supportFragmentManager.fragments.first { it is TransformFragment }.requireView()
        val available = page.findViewById<android.widget.TextView>(R.id.tv_transform_available)
        // The page starts on the pair's first coin and shows its margin balance of 0.015.
        waitFor { available.text.toString() == "Transferable: 0.015 WOT" }
        page.findViewById<View>(R.id.rb_crypto_right).performClick()
        waitFor { available.text.toString() == "Transferable: 40 USDT" }
        // WOT then USDT tapped at once: only USDT's answer shows, and Max fills it in.
        val shown = mutableListOf<String>()
        available.doAfterTextChanged { shown += it.toString() }
        page.findViewById<View>(R.id.rb_crypto_left).performClick()
        page.findViewById<View>(R.id.rb_crypto_right).performClick()
        waitFor { "Transferable: 40 USDT" in shown }
        // Each tap first clears the amount to the placeholder for its coin. WOT's 0.015 never
        // arrives, so the list is exact and in order.
        assertEquals(listOf("Transferable: -- WOT", "Transferable: -- USDT", "Transferable: 40 USDT"), shown)
        page.findViewById<View>(R.id.btn_max).performClick()
        // Max copies the shown transferable amount, 40, into the quantity field.
        assertEquals("40", page.findViewById<android.widget.EditText>(R.id.et_transform_qty).text.toString())
    }
}
