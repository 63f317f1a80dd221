/*
 * Signs in through UserSession, opens MainActivity on the wallet tab, and walks the
 * WalletContainerFragment's child pages. Page 0 is OTC, page 1 is exchange and page 2 is margin.
 * For each page the test checks the seeded coins' rows and the header total in the wallet fiat. A
 * fiat change goes through the chooser intent started from the header, answered with
 * receiveResult. The second test checks that the sign-out broadcast empties the OTC list and
 * blanks the header.
 */
package com.jalnevik.coincola.ui.wallet

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.CurrencyBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.AdEndpoints
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.UserSession
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class WalletContainerFragmentTest {

    private fun rows(list: RecyclerView): List<String> {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        // Each row reads as coin, amount and fiat text joined with bars; a margin row's fiat part
        // is empty.
        return (0 until list.childCount).map { i ->
            listOf(R.id.tv_coin, R.id.tv_amount, R.id.tv_fiat).joinToString("|") { list.getChildAt(i).findViewById<TextView>(it).text }
        }
    }

    /** Waits for the rows of the coins that expected names to read as expected; returns every row. */
    private fun assertRows(expected: List<String>, list: RecyclerView): List<String> {
        // Rows are re-read on each call and kept when their coin, the text before the first bar,
        // equals an expected coin.
        val mine = { rows(list).filter { r -> expected.any { r.substringBefore('|') == it.substringBefore('|') } } }
        // A timed-out wait is swallowed so that assertEquals shows the rows actually present.
        runCatching { waitFor { mine() == expected } }
        assertEquals(expected, mine())
        // All rows are returned, not only the expected ones, because the header sums every row on
        // the page.
        return rows(list)
    }

    /** The header reads the sum of what the page's rows are worth (other tests' coins included). */
    private fun assertHeader(header: TextView, rows: List<String>, fiat: String) {
        // Takes each row's fiat value after the last bar, strips the approx sign, keeps the number
        // before the space, and counts an empty value as 0; for example, 18.00 plus 1.80 gives ≈
        // 19.80 EUR when no other rows exist.
        val sum = rows.map { BigDecimal(it.substringAfterLast('|').removePrefix("≈ ").substringBefore(' ').ifEmpty { "0" }) }
            .fold(BigDecimal.ZERO, BigDecimal::add)
        runCatching { waitFor { header.text.toString() == "≈ ${sum.setScale(2)} $fiat" } }
        assertEquals("≈ ${sum.setScale(2)} $fiat", header.text.toString())
    }

    @Test
    fun theWalletTabShowsEachAccountInTheChosenFiat() {
        WalletEndpoints.setUsdPrice("WCA", "2")
        WalletEndpoints.setUsdPrice("WCB", "0.5")
        AdEndpoints.setUsdRate("EUR", "0.9")
        AdEndpoints.setUsdRate("NGN", "1500")
        CoreEndpoints.setFiatCurrency("WALLET", "EUR")
        CoreEndpoints.setOtcBalance("WCA", "10")
        WalletEndpoints.setBalance("OTC:WCB", "4")
        WalletEndpoints.setBalance("EXCHANGE:WCB", "6")
        WalletEndpoints.setBalance("MARGIN:WCA_WCB:WCA", "1")
        WalletEndpoints.setBalance("MARGIN:WCA_WCB:WCB", "8")
        val token = AccountEndpoints.signUp("Wally", "wally@example.com", "secret1")
        UserSession.getInstance().signIn(token, AccountEndpoints.id(token), "Wally", "wally@example.com", null, null, false)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.selectTab(MainActivity.TAB_WALLET)
        val wallet = activity.supportFragmentManager.fragments.filterIsInstance<WalletContainerFragment>().single()
        val view = wallet.requireView()
        val header = view.findViewById<TextView>(R.id.tv_total_asset_convert)
        // The child fragments are read once by index and reused below as pages 0 to 2.
        val pages = wallet.childFragmentManager.fragments

        // OTC first: its coins, and the account's value in the header.
        val otcRows = assertRows(listOf("WCA|10|≈ 18.00 EUR", "WCB|4|≈ 1.80 EUR"), pages[0].requireView().findViewById(R.id.rv_asset))
        assertHeader(header, otcRows, "EUR")

        val tabs = view.findViewById<TabLayout>(R.id.tab_layout)
        tabs.getTabAt(1)!!.select()
        // 6 WCB at 0.5 is 3 USD, which at 0.9 is 2.70 EUR.
        val exchangeRows = assertRows(listOf("WCB|6|≈ 2.70 EUR"), pages[1].requireView().findViewById(R.id.rv_asset))
        assertHeader(header, exchangeRows, "EUR")

        // Margin: the pair with both sides, and the margin account's value (1 x 2 + 8 x 0.5 = 6 USD).
        tabs.getTabAt(2)!!.select()
        val margin = pages[2].requireView()
        // The margin row shows the pair, the first side's amount with its coin, and an empty fiat
        // part.
        assertRows(listOf("WCA/WCB|1 WCA|"), margin.findViewById(R.id.rv_asset))
        // 6 USD at 0.9 is 5.40; the number and its fiat sit in separate views and are joined here
        // for the check.
        runCatching { waitFor { margin.findViewById<TextView>(R.id.tv_fiat_value).text.toString() == "5.40" } }
        assertEquals("5.40 EUR", margin.findViewById<TextView>(R.id.tv_fiat_value).text.toString() + " " + margin.findViewById<TextView>(R.id.tv_fiat).text)
        assertEquals("Repay", margin.findViewById<TextView>(R.id.btn_repay).text.toString())

        // Another fiat, chosen from the header, values the accounts again.
        tabs.getTabAt(0)!!.select()
        header.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The header's chooser is started with SceneType WALLET, and the reply carries a
        // CurrencyBean under Currency.
        assertEquals("WALLET", chooser.getStringExtra("SceneType"))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().putExtra("Currency", CurrencyBean("NGN", "Naira")))
        // 20 USD times 1500 is 30000.00 NGN, and 2 USD is 3000.00.
        val ngnRows = assertRows(listOf("WCA|10|≈ 30000.00 NGN", "WCB|4|≈ 3000.00 NGN"), pages[0].requireView().findViewById(R.id.rv_asset))
        assertHeader(header, ngnRows, "NGN")
    }

    @Test
    fun signingOutEmptiesTheWallet() {
        WalletEndpoints.setUsdPrice("WCC", "3")
        CoreEndpoints.setOtcBalance("WCC", "2")
        val token = AccountEndpoints.signUp("Wal", "wal@example.com", "secret1")
        UserSession.getInstance().signIn(token, AccountEndpoints.id(token), "Wal", "wal@example.com", null, null, false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.selectTab(MainActivity.TAB_WALLET)
        val wallet = activity.supportFragmentManager.fragments.filterIsInstance<WalletContainerFragment>().single()
        val otc = wallet.childFragmentManager.fragments[0].requireView().findViewById<RecyclerView>(R.id.rv_asset)
        // The OTC list must show the seeded 2 WCC before the sign-out is sent.
        waitFor { rows(otc).any { it.startsWith("WCC|2|") } }
        // The tab's other loads (total, currency) land before the sign-out, not after it.
        repeat(2) { Thread.sleep(100); waitFor { RetrofitClient.instance.okHttpClient.dispatcher.runningCallsCount() == 0 } }

        // The sign-out goes out as a broadcast with action broadcast_sign_out.
        com.jalnevik.coincola.utils.BroadcastUtils.send(activity, Intent("broadcast_sign_out"))
        waitFor { otc.adapter!!.itemCount == 0 }
        // After sign-out the header shows the dash placeholder instead of a total.
        assertEquals("- - - - - - - - - -", wallet.requireView().findViewById<TextView>(R.id.tv_total_asset_convert).text.toString())
    }
}
