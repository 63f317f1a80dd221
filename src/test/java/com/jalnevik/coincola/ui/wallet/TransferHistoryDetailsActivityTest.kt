/*
 * Records a pending DOGE withdrawal on OTC and opens the details page with a copy of the server's
 * row marked CONFIRMING. The page is expected to show the status it fetches itself. It then checks
 * the amount, fee, address and txid fields and the txid copy button. Last, the cancel action is
 * checked against the transfer's status and the OTC balance on the server. toasts collects the
 * messages of shown ToastDialogs from ShadowDialog.
 */
package com.jalnevik.coincola.ui.wallet

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.TransferHistoryItemBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.view.toast.CustomToast
import com.jalnevik.coincola.view.toast.ToastDialog
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class TransferHistoryDetailsActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** The history list's row for the transfer, as the server lists it now. */
    private fun row(account: String, id: String): TransferHistoryItemBean =
        runBlocking { RetrofitClient.instance.apiService.getTransferDetail(account, "DOGE", id, "NONE") }.data!!

    private fun open(account: String, item: TransferHistoryItemBean) = Robolectric.buildActivity(
        TransferHistoryDetailsActivity::class.java, TransferHistoryDetailsActivity.newIntent(app, item, account)).setup().get()

    private fun text(activity: TransferHistoryDetailsActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun toasts() = ShadowDialog.getShownDialogs().filterIsInstance<ToastDialog>()
        .map { it.findViewById<TextView>(R.id.tv_message).text.toString() }

    @Test
    fun aPendingWithdrawalShowsItsFeeAndTxidAndCanBeCancelled() {
        WalletEndpoints.setBalance("OTC:DOGE", "100")
        val id = WalletEndpoints.transfer("OTC", "EXTERNAL_WITHDRAW", "PENDING", "DOGE", "40", "1", "DAddr1", "0xabc")
        // 100 less the 40 withdrawn and the fee of 1 leaves 59.
        assertEquals(BigDecimal("59"), WalletEndpoints.balance("OTC:DOGE"))
        // The list's row is older than the server's record, which the screen fetches.
        val activity = open("OTC", row("OTC", id).copy(status = "CONFIRMING"))
        // The status reads Pending only after the page's own fetch has replaced the CONFIRMING
        // copy it was given.
        waitFor { text(activity, R.id.tv_status) == "Pending" }
        assertEquals(listOf("-40 DOGE", "1 DOGE", "DAddr1", "0xabc"),
            listOf(R.id.tv_number, R.id.tv_fee_value, R.id.tv_address, R.id.tv_txid_value).map { text(activity, it) })
        assertEquals(1, activity.findViewById<ViewGroup>(R.id.rl_layout).childCount)

        activity.findViewById<View>(R.id.iv_copy_tixd).performClick()
        // The copy button puts the txid on the system clipboard as the first item of the primary
        // clip.
        assertEquals("0xabc", (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text)

        CustomToast.cancelAll() // the copy's toast, which would hold the next one back
        activity.findViewById<View>(R.id.btn_action).performClick()
        // The cancel result appears as a toast, so the test polls the shown dialogs for its
        // message.
        waitFor { "Withdrawal cancelled" in toasts() }
        assertEquals("CANCELLED", WalletEndpoints.status(id))
        // Cancelling returns both the 40 and the fee of 1, so the balance is back to 100.
        assertEquals(BigDecimal("100"), WalletEndpoints.balance("OTC:DOGE"))
        assertEquals("Cancelled", text(activity, R.id.tv_status))
        // Once cancelled, the status reads Cancelled and the action button is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_action).visibility)
    }
}
