/*
 * Records three XMR transfers, two on EXCHANGE and one on OTC. It then opens
 * TransferHistoryActivity for EXCHANGE and checks the rows, a row's details intent, the filter
 * round trip and the switch to the P2P account. The filters screen is not run: the request in its
 * started intent is copied with a coin and a status and returned through receiveResult. The list
 * is expected to reload with that request. rows waits for a given first row because each reload
 * replaces the list asynchronously.
 */
package com.jalnevik.coincola.ui.wallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.TransferHistoryItemBean
import com.jalnevik.coincola.model.network.retrofit.request.TransferHistoryRequest
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransferHistoryActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** The rows on screen, newest first (other tests' transfers follow), without the ledger link. */
    private fun rows(activity: TransferHistoryActivity, first: String): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Each row reads as quantity, status and type joined with bars.
        val text = { i: Int ->
            listOf(R.id.tv_quantity, R.id.tv_status, R.id.tv_type)
                .joinToString("|") { list.getChildAt(i).findViewById<TextView>(it).text }
        }
        // Layout is forced inside the poll, so every pass binds whatever the adapter holds at that
        // moment.
        waitFor {
            list.measure(0, 0)
            list.layout(0, 0, 1000, 5000)
            // More than one child is required because the last child is left out of the result.
            list.childCount > 1 && text(0) == first
        }
        // Drops the last child, so a list with n children yields n - 1 rows.
        return (0 until list.childCount - 1).map(text)
    }

    @Test
    fun listsTheAccountsTransfersFiltersThemAndSwitchesAccount() {
        // The EXCHANGE account gets XMR before any transfers are recorded on it.
        WalletEndpoints.setBalance("EXCHANGE:XMR", "10")
        WalletEndpoints.transfer("EXCHANGE", "EXTERNAL_DEPOSIT", "SUCCEEDED", "XMR", "3", "0", "XAddr1", "0x1")
        // The withdrawal's id is kept so it can be matched against the bean passed to the details
        // page.
        val withdrawal = WalletEndpoints.transfer("EXCHANGE", "EXTERNAL_WITHDRAW", "PENDING", "XMR", "1", "0.1", "XAddr2", "0x2")
        WalletEndpoints.transfer("OTC", "INTERNAL_DEPOSIT", "SUCCEEDED", "XMR", "5", "0", "XAddr3", "0x3")

        val activity = Robolectric.buildActivity(TransferHistoryActivity::class.java,
            TransferHistoryActivity.buildIntent(app, assetType = "EXCHANGE")).setup().get()
        assertEquals("Exchange deposits and withdrawals", activity.findViewById<TextView>(R.id.title_view).text.toString())
        // The newer withdrawal is signed minus and the older deposit plus; take(2) ignores entries
        // from earlier tests further down.
        assertEquals(listOf("-1 XMR|Pending|On-chain withdrawal", "+3 XMR|Completed|On-chain deposit"),
            rows(activity, "-1 XMR|Pending|On-chain withdrawal").take(2))

        // A row opens its details.
        activity.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(TransferHistoryDetailsActivity::class.java.name, details.component!!.className)
        // The details intent carries the tapped row's bean, whose id is the pending withdrawal's.
        assertEquals(withdrawal, details.getParcelableExtra<TransferHistoryItemBean>("transfer_history_item")!!.id)

        // The filters screen answers with completed XMR transfers only.
        activity.findViewById<View>(R.id.filter_view).performClick()
        val filters = shadowOf(activity).nextStartedActivity
        val request = filters.getParcelableExtra<TransferHistoryRequest>("order_list_request")!!
        // The request handed to the filters screen carries the account currently shown.
        assertEquals("EXCHANGE", request.accountType)
        // copy keeps accountType, so the reply changes only the coin and the status.
        shadowOf(activity).receiveResult(filters, Activity.RESULT_OK, Intent().putExtra("order_list_request",
            request.copy(cryptoCurrency = "XMR", transferStatus = "SUCCEEDED")))
        // With SUCCEEDED applied, the pending withdrawal drops out and only the on-chain deposit
        // is left.
        assertEquals(listOf("+3 XMR|Completed|On-chain deposit"), rows(activity, "+3 XMR|Completed|On-chain deposit"))

        // The title's panel switches to the P2P account, keeping the status filter.
        activity.findViewById<View>(R.id.title_view).performClick()
        // otc_tab exists only in the panel that the title tap opens, so the two clicks must come
        // in this order.
        activity.findViewById<View>(R.id.otc_tab).performClick()
        assertEquals("P2P deposits and withdrawals", activity.findViewById<TextView>(R.id.title_view).text.toString())
        // The first P2P row is the OTC internal deposit recorded above.
        assertEquals("+5 XMR|Completed|Internal deposit", rows(activity, "+5 XMR|Completed|Internal deposit")[0])
    }
}
