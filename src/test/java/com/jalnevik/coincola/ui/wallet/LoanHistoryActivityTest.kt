/*
 * Lends in two margin pairs through WalletEndpoints and repays one XRP_USDT loan over the API. It
 * then opens LoanHistoryActivity once on the REPAID tab and once on the LENDING tab. rows finds
 * the LoanListFragment with the requested status, waits until its adapter has items, and forces a
 * layout. It then joins only the visible text fields of each row, so a repaid row lists fewer
 * fields than one still lent.
 */
package com.jalnevik.coincola.ui.wallet

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.ui.wallet.fragment.LoanListFragment
import com.jalnevik.coincola.ui.wallet.margin.LoanHistoryActivity
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoanHistoryActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun rows(activity: LoanHistoryActivity, status: String): List<String> {
        val list = activity.supportFragmentManager.fragments.filterIsInstance<LoanListFragment>()
            .first { it.loanStatus == status }.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Items arrive asynchronously, so the list is read only after its adapter reports at least
        // one item.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        // Hidden fields are filtered out before joining, so the number of bar-separated parts
        // depends on the row's state.
        return (0 until list.childCount).map { i ->
            listOf(R.id.tv_symbol, R.id.tv_borrowed, R.id.tv_remaining, R.id.tv_interest)
                .map { list.getChildAt(i).findViewById<TextView>(it) }.filter { it.visibility == TextView.VISIBLE }
                .joinToString("|") { it.text }
        }
    }

    @Test
    fun repaidRecordsOpenOnTheirTabAndLoansStillLentShowTheirInterest() {
        WalletEndpoints.lend("LTC_USDT", "USDT", "500", "0.1", 2)
        WalletEndpoints.lend("LTC_USDT", "LTC", "0.5", "0.02", 0)
        // The 1 USDT already in that margin account lets it pay the 0.005 interest on top of the
        // 10 lent back.
        WalletEndpoints.setBalance("MARGIN:XRP_USDT:USDT", "1")
        WalletEndpoints.lend("XRP_USDT", "USDT", "10", "0.05", 0)
        // The repay covers the day's interest (0.005) and the 10 lent; the first loan is in its third day.
        runBlocking { RetrofitClient.instance.apiService.marginRepayment("USDT", "XRP_USDT", "10.005", null) }

        val repaidRecords = Robolectric.buildActivity(LoanHistoryActivity::class.java,
            LoanHistoryActivity.createIntent(app, "REPAID")).setup().get()
        // The REPAID intent opens the pager on page 1.
        assertEquals(1, repaidRecords.findViewById<ViewPager>(R.id.view_pager).currentItem)
        // The repaid loan shows only its symbol line and the borrowed amount; remaining and
        // interest are hidden.
        assertEquals(listOf("XRP_USDT · USDT|Borrowed: 10"), rows(repaidRecords, "REPAID"))

        // Newest first; loans that earlier tests lent follow.
        val borrowRecords = Robolectric.buildActivity(LoanHistoryActivity::class.java,
            LoanHistoryActivity.createIntent(app, "LENDING")).setup().get()
        // 500 at 0.1% a day over three days is 1.5 of interest, and 0.5 at 0.02% for one day is
        // 0.0001.
        assertEquals(listOf("LTC_USDT · LTC|Borrowed: 0.5|Remaining: 0.5|Interest: 0.0001 (0.02% a day)",
            "LTC_USDT · USDT|Borrowed: 500|Remaining: 500|Interest: 1.5 (0.1% a day)"), rows(borrowRecords, "LENDING").take(2))
    }
}
