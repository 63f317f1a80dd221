/*
 * Covers the NFT detail, transfer and transaction screens for a user prepared by signInWithNfts,
 * whose NFTs are read back through nftApi. The detail test checks the name, the single event, the
 * share and transfer buttons, and that a minting NFT disables transfer. The transfer test sets a
 * payment password and a withdraw fee, links a wallet through WalletConnectDialog's onResponse,
 * and confirms with the password. NftEndpoints then shows the NFT gone from the user's list and
 * one withdrawal recorded. The last test opens a transaction by event id and checks its status,
 * its txid link and the clipboard copy.
 */
package com.jalnevik.coincola.ui.nft

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.coinbase.android.nativesdk.message.request.Account
import com.coinbase.android.nativesdk.message.response.ActionResult
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.nft.NftEntity
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.NftEndpoints
import com.jalnevik.coincola.support.PasswordEncryptor
import com.jalnevik.coincola.view.dialog.WalletConnectDialog
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NftDetailsActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Loads an NFT from the detail endpoint. The !! fails the test when data is null.
     */
    private fun nft(id: String): NftEntity = runBlocking { RetrofitClient.instance.nftApi.getNftDetail(id).data!! }

    @Test
    fun detailsShowTheNftAndItsEventsAndLeadToShareAndTransfer() {
        val user = signInWithNfts()
        val activity = Robolectric.buildActivity(NftDetailsActivity::class.java,
            NftDetailsActivity.createIntentForId(app, "$user-1")).setup().visible().get()
        val events = activity.findViewById<RecyclerView>(R.id.rv_events)
        // Waits for both the single event and the filled name before asserting.
        waitFor { events.adapter!!.itemCount == 1 && activity.findViewById<TextView>(R.id.tv_nft_name).text.isNotEmpty() }
        assertEquals("Ape #1", activity.findViewById<TextView>(R.id.tv_nft_name).text.toString())
        // Ape #1 is not minting, so transfer is enabled.
        assertTrue(activity.findViewById<View>(R.id.btn_transfer).isEnabled)

        activity.findViewById<View>(R.id.btn_share).performClick()
        assertEquals(NftShareActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.btn_transfer).performClick()
        // Transfer is started for a result.
        val transfer = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(NftTransferActivity::class.java.name, transfer.component!!.className)

        // An NFT still being minted cannot be transferred.
        val minting = Robolectric.buildActivity(NftDetailsActivity::class.java,
            NftDetailsActivity.createIntentForEntity(app, nft("$user-2"))).setup().get()
        assertFalse(minting.findViewById<View>(R.id.btn_transfer).isEnabled)
    }

    @Test
    fun transferSendsTheNftToTheLinkedWalletWithThePaymentPassword() {
        val user = signInWithNfts()
        val pin = PasswordEncryptor.encrypt("246810".toCharArray())
        // The encrypted pin is given as both password and confirmation.
        runBlocking { RetrofitClient.instance.request { setPaymentPassword(pin, pin) } }
        // A fee of 0.002 in ETH, shown as "0.002 ETH".
        NftEndpoints.setWithdrawFee("ETH", "ETH", "0.002")
        val activity = Robolectric.buildActivity(NftTransferActivity::class.java,
            NftTransferActivity.createIntent(app, nft("$user-1"))).setup().visible().get()
        val button = activity.findViewById<View>(R.id.btn_transfer)
        waitFor { activity.findViewById<TextView>(R.id.tv_fee).text.toString() == "0.002 ETH" }
        // Transfer stays disabled until a wallet is linked.
        assertFalse(button.isEnabled)

        activity.findViewById<View>(R.id.la_link_wallet).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("WalletConnectDialog") != null }
        val wallet = "0x1111222233334444555566667777888899990000"
        (activity.supportFragmentManager.findFragmentByTag("WalletConnectDialog") as WalletConnectDialog)
            .onResponse!!(Result.success(listOf(ActionResult.Result("[\"$wallet\"]"))), Account("eth", 1, wallet))
        // Linking the wallet address enables the button.
        waitFor { button.isEnabled }

        button.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val ok = dialog.findViewById<View>(R.id.btn_ok)
        // The first OK with an empty input is refused.
        ok.performClick()
        // The app's toast is a dialog of its own.
        assertEquals("Enter your payment password", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message).text.toString())
        // The password dialog stays open after the refusal, so the same ok view is clicked again.
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.et_input).setText("246810")
        ok.performClick()
        // A successful transfer sets RESULT_OK on the activity.
        waitFor { shadowOf(activity).resultCode == Activity.RESULT_OK }

        // Only the second NFT remains with the user.
        assertEquals(listOf("$user-2"), NftEndpoints.nfts(user).map { it["nft_id"] })
        // Exactly one withdrawal, recording the NFT id, the linked address and the wallet type.
        assertEquals(mapOf("nft_id" to "$user-1", "address" to wallet, "wallet_type" to "COINBASE"), NftEndpoints.withdrawals(user).single())
    }

    @Test
    fun transactionDetailShowsTheEventAndItsTxid() {
        val user = signInWithNfts()
        // The first NFT has exactly one event, its deposit; single() fails otherwise.
        val deposit = runBlocking { RetrofitClient.instance.nftApi.getNftEvent("$user-1", 0, 10).data!!.single() }
        val activity = Robolectric.buildActivity(TransactionDetailActivity::class.java,
            TransactionDetailActivity.createEventIdIntent(app, deposit.id)).setup().visible().get()
        val txid = activity.findViewById<TextView>(R.id.tv_txid_value)
        waitFor { txid.text.isNotEmpty() }
        assertEquals("Received", activity.findViewById<TextView>(R.id.tv_status_value).text.toString())
        txid.performClick()
        // Tapping the txid opens its url.
        assertEquals(deposit.txid_url, shadowOf(activity).nextStartedActivity.getStringExtra("url"))
        activity.findViewById<View>(R.id.iv_txid_copy).performClick()
        // The copy button puts the raw txid, not its url, on the clipboard.
        assertEquals(deposit.txid, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }
}
