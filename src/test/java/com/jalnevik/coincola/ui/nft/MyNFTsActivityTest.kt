/*
 * Opens MyNFTsActivity for a user that signInWithNfts prepares. The first test checks the NFT
 * list, the History tab, and the activities that their rows start. The second test drives the
 * wallet link. It answers WalletConnectDialog's onResponse in the form the wallet SDK's callback
 * uses, checks the shortened address and what a tap on it opens, and then disconnects. After that,
 * WalletManager must hold no approved wallet. Rows are read through
 * findViewHolderForAdapterPosition, so each check first waits for both the adapter count and the
 * bound holder.
 */
package com.jalnevik.coincola.ui.nft

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.coinbase.android.nativesdk.message.request.Account
import com.coinbase.android.nativesdk.message.response.ActionResult
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.nft.NftEntity
import com.jalnevik.coincola.bean.nft.NftEvent
import com.jalnevik.coincola.utils.WalletManager
import com.jalnevik.coincola.view.dialog.WalletConnectDialog
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyNFTsActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Reads a TextView from a bound row. The !! fails the test if that position is not laid out
     * yet.
     */
    private fun RecyclerView.rowTexts(position: Int, id: Int) =
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    @Test
    fun hubListsTheUsersNftsAndTheirHistoryAndOpensTheirDetails() {
        signInWithNfts()
        // visible() attaches the window so the lists inside the pager get laid out.
        val activity = Robolectric.buildActivity(MyNFTsActivity::class.java, MyNFTsActivity.createIntent(app)).setup().visible().get()
        assertEquals("Nick", activity.findViewById<TextView>(R.id.tv_name).text.toString())

        // Looks inside the view pager for the NFT list.
        val list = activity.findViewById<View>(R.id.view_pager).findViewById<RecyclerView>(R.id.recycler_view)
        // Both the count and the second holder are awaited, since data can arrive before layout.
        waitFor { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        assertEquals("Ape #2", list.rowTexts(0, R.id.tv_name))
        // The first row, Ape #2, is still minting.
        assertEquals("Minting", list.rowTexts(0, R.id.tv_status))
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(NftDetailsActivity::class.java.name, details.component!!.className)
        // Tapping a row passes its NftEntity under the NFTEntity key.
        assertEquals("Ape #1", details.getParcelableExtra<NftEntity>("NFTEntity")!!.name)

        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals("History", tabs.getTabAt(1)!!.text)
        tabs.getTabAt(1)!!.select()
        lateinit var history: RecyclerView
        waitFor {
            // The History fragment is the last one added, so the list is looked up again on each
            // retry until it exists and is filled.
            history = activity.supportFragmentManager.fragments.last().requireView().findViewById(R.id.recycler_view)
            history.adapter!!.itemCount == 2 && history.findViewHolderForAdapterPosition(1) != null
        }
        // The second history row is a deposit, shown as Received.
        assertEquals("Received", history.rowTexts(1, R.id.tv_status))
        history.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val transaction = shadowOf(activity).nextStartedActivity
        assertEquals(TransactionDetailActivity::class.java.name, transaction.component!!.className)
        // The event travels to TransactionDetailActivity under the NftEvent key.
        assertEquals("DEPOSIT", transaction.getParcelableExtra<NftEvent>("NftEvent")!!.type)
    }

    @Test
    fun walletLinkShowsTheApprovedAddressUntilDisconnected() {
        signInWithNfts()
        val activity = Robolectric.buildActivity(MyNFTsActivity::class.java, MyNFTsActivity.createIntent(app)).setup().visible().get()
        val connect = activity.findViewById<View>(R.id.btn_wallet_connect)
        connect.performClick()
        // The dialog is a fragment tagged WalletConnectDialog and may attach after the click.
        waitFor { activity.supportFragmentManager.findFragmentByTag("WalletConnectDialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("WalletConnectDialog") as WalletConnectDialog

        // Coinbase Wallet's answer to the link request, as its SDK hands it over.
        val address = "0xAbCdEf0123456789"
        // The result value is a JSON array holding the address, alongside the account it belongs
        // to.
        dialog.onResponse!!(Result.success(listOf(ActionResult.Result("[\"$address\"]"))), Account("eth", 1, address))
        // The connect button hides once the link is accepted.
        waitFor { connect.visibility == View.GONE }
        val shown = activity.findViewById<TextView>(R.id.tv_address)
        // Shortened to the first five and the last four characters, 0xAbC and 6789 around three
        // dots.
        assertEquals("0xAbC...6789", shown.text.toString())
        shown.performClick()
        // Tapping the address starts an activity whose url extra ends in the full address.
        assertEquals("https://www.nftscan.com/$address", shadowOf(activity).nextStartedActivity.getStringExtra("url"))

        activity.findViewById<View>(R.id.btn_disconnect).performClick()
        // Disconnecting first shows a confirmation fragment, whose view is awaited before its
        // button is clicked.
        waitFor { activity.supportFragmentManager.findFragmentByTag("WalletDisConnectDialog")?.view != null }
        activity.supportFragmentManager.findFragmentByTag("WalletDisConnectDialog")!!.requireView()
            .findViewById<View>(R.id.confirm_button).performClick()
        assertEquals(View.VISIBLE, connect.visibility)
        // Confirming shows the connect button again and clears the approved wallet.
        assertNull(WalletManager.approvedWallet())
    }
}
