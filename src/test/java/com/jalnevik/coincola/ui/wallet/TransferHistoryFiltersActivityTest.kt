/*
 * Opens TransferHistoryFiltersActivity with a given request and reads back the request it returns
 * with RESULT_OK under ORDER_LIST_REQUEST_KEY. The status chips are TextViews in a RecyclerView,
 * and their selection is read through isSelected. One test edits the status and type and checks
 * that the account and coin are kept. The other resets everything and checks that only the account
 * survives.
 */
package com.jalnevik.coincola.ui.wallet

import android.app.Activity
import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.request.TransferHistoryRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransferHistoryFiltersActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun open(request: TransferHistoryRequest): Activity {
        val activity = Robolectric.buildActivity(TransferHistoryFiltersActivity::class.java,
            TransferHistoryFiltersActivity.newIntent(app, request)).setup().get()
        // One layout pass right after setup binds the chips, so chips can read them as children.
        activity.findViewById<RecyclerView>(R.id.rv_transfer_status).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        return activity
    }

    /**
     * Every child of the status list is cast to TextView.
     */
    private fun chips(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rv_transfer_status)
        .let { list -> (0 until list.childCount).map { list.getChildAt(it) as TextView } }

    private fun result(activity: Activity): TransferHistoryRequest {
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The returned request comes back under the same key that the page exports.
        return result.resultIntent.getParcelableExtra(TransferHistoryFiltersActivity.ORDER_LIST_REQUEST_KEY)!!
    }

    @Test
    fun chosenStatusAndTypeGoBackWithTheAccountKept() {
        val activity = open(TransferHistoryRequest("OTC", cryptoCurrency = "BTC", transferStatus = "PENDING"))
        // The incoming PENDING status is the only selected chip when the page opens.
        assertEquals(listOf("PENDING"), chips(activity).filter { it.isSelected }.map { it.text.toString() })
        chips(activity).first { it.text == "REJECTED" }.performClick()
        activity.findViewById<TextView>(R.id.transfer_type_withdraw).performClick()
        activity.findViewById<TextView>(R.id.btn_confirm).performClick()
        val request = result(activity)
        // REJECTED replaced PENDING, since transferStatus holds one value; the account and coin
        // from the input are unchanged.
        assertEquals(listOf("OTC", "BTC", "REJECTED", "WITHDRAW"),
            listOf(request.accountType, request.cryptoCurrency, request.transferStatus, request.transferType))
    }

    @Test
    fun resetKeepsOnlyTheAccount() {
        // Positional arguments fill account, type, coin and status, and a to time is set as well,
        // so reset has several fields to clear.
        val activity = open(TransferHistoryRequest("EXCHANGE", "DEPOSIT", "ETH", "SUCCEEDED", to = System.currentTimeMillis()))
        activity.findViewById<TextView>(R.id.btn_reset).performClick()
        // After reset, the coin field reads ALL.
        assertEquals("ALL", activity.findViewById<TextView>(R.id.tv_crypto_currency).text.toString())
        activity.findViewById<TextView>(R.id.btn_confirm).performClick()
        // The result equals a request built from the account alone, so every other field, the to
        // time included, is back at its default.
        assertEquals(TransferHistoryRequest("EXCHANGE"), result(activity))
    }
}
