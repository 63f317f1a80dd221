/*
 * Seeds USD prices, fiat rates, the wallet fiat and balances on two accounts. Then it hosts two
 * AssetListFragment instances, for OTC and EXCHANGE, on a bare activity that also owns a
 * WalletContainerViewModel. After load("ALL"), each list is expected to show its account's coins
 * valued in the wallet fiat. Changing the view model's currency code is expected to revalue the
 * rows. Only rows of coins seeded here are compared, because the endpoint state is shared with
 * other tests.
 */
package com.jalnevik.coincola.ui.wallet

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.stub.server.AdEndpoints
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.ui.wallet.vm.WalletContainerViewModel
import com.jalnevik.coincola.ui.wallet.vm.WalletViewModelFactory
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssetListFragmentTest {

    /** Waits for the rows of the coins that expected names to read as expected (the values come after the list). */
    private fun assertRows(expected: List<String>, list: RecyclerView) {
        // Each expected row starts with its coin name, taken from the text before the first bar.
        val coins = expected.map { it.substringBefore('|') }
        // The rows are re-read on every call and kept only if they begin with one of the expected
        // coins followed by a bar.
        val rows = { (0 until list.childCount).map { row(list, it) }.filter { r -> coins.any { r.startsWith("$it|") } } }
        // runCatching swallows the wait's failure, so the following assertEquals reports the rows
        // actually shown.
        runCatching { waitFor { rows() == expected } }
        assertEquals(expected, rows())
    }

    private fun row(list: RecyclerView, i: Int): String {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        // Coin, amount and fiat value are joined with bars, for example WLA|10|≈ 18.00 EUR.
        return listOf(R.id.tv_coin, R.id.tv_amount, R.id.tv_fiat).joinToString("|") { list.getChildAt(i).findViewById<TextView>(it).text }
    }

    @Test
    fun theAccountsListTheirCoinsValuedInTheWalletFiatWhichCanBeChanged() {
        WalletEndpoints.setUsdPrice("WLA", "2")
        WalletEndpoints.setUsdPrice("WLB", "0.5")
        AdEndpoints.setUsdRate("EUR", "0.9")
        AdEndpoints.setUsdRate("NGN", "1500")
        CoreEndpoints.setFiatCurrency("WALLET", "EUR")
        CoreEndpoints.setOtcBalance("WLA", "10")
        WalletEndpoints.setBalance("OTC:WLB", "4")
        WalletEndpoints.setBalance("EXCHANGE:WLA", "1.5")

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The view model is created on the activity before the fragments are added, so it exists
        // when they first look for it.
        val viewModel = ViewModelProvider(activity, WalletViewModelFactory())[WalletContainerViewModel::class.java]
        viewModel.load("ALL")
        val otc = AssetListFragment.newInstance("OTC")
        val exchange = AssetListFragment.newInstance("EXCHANGE")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, otc).add(android.R.id.content, exchange).commitNow()

        val otcList = otc.requireView().findViewById<RecyclerView>(R.id.rv_asset)
        // 10 WLA at 2 USD is 20 USD, and at 0.9 that is 18.00 EUR; 4 WLB at 0.5 is 2 USD, or 1.80
        // EUR.
        assertRows(listOf("WLA|10|≈ 18.00 EUR", "WLB|4|≈ 1.80 EUR"), otcList)
        // 1.5 WLA at 2 USD is 3 USD, which at 0.9 gives 2.70 EUR.
        assertRows(listOf("WLA|1.5|≈ 2.70 EUR"), exchange.requireView().findViewById(R.id.rv_asset))

        viewModel.updateCurrencyCode("NGN")
        // At 1500 NGN to the dollar, 20 USD reads 30000.00 and 2 USD reads 3000.00.
        assertRows(listOf("WLA|10|≈ 30000.00 NGN", "WLB|4|≈ 3000.00 NGN"), otcList)

        // A row opens the operations on its asset.
        val wla = (0 until otcList.childCount).first { row(otcList, it).startsWith("WLA|") }
        otcList.getChildAt(wla).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("com.jalnevik.coincola.ui.wallet.WalletOperatorActivity", opened.component!!.className)
        // The started intent carries the tapped row's asset under asset_item and the fragment's
        // account under asset_type.
        assertEquals("WLA", opened.getParcelableExtra<AssetItemBean>("asset_item")!!.cryptoCurrency)
        assertEquals("OTC", opened.getStringExtra("asset_type"))
    }
}
