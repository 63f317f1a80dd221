/*
 * Robolectric tests of the wallet operator's deposit, transfer and borrow pages, each added on its
 * own to a bare AppCompatActivity. The host helper first creates the activity-scoped
 * WalletOperatorViewModel with WalletViewModelFactory and calls fetchAsset on it, then commits the
 * fragment. A page that reads its view model from the activity therefore shares that instance and
 * its request. Small extension helpers read, click and type by view id, and the toast helpers read
 * the messages of shown ToastDialogs.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.bean.wallet.margin.MarginSubAssetBean
import com.jalnevik.coincola.bean.wallet.margin.MarginSymbolAssetBean
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.ui.wallet.vm.WalletOperatorViewModel
import com.jalnevik.coincola.ui.wallet.vm.WalletViewModelFactory
import com.jalnevik.coincola.view.toast.CustomToast
import com.jalnevik.coincola.view.toast.ToastDialog
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal

/**
 * The wallet operator screen's pages (deposit, transfer, borrow, repay), each in an activity that
 * holds the screen's shared view model as WalletOperatorActivity does.
 */
@RunWith(RobolectricTestRunner::class)
class WalletOperatorPagesTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The view model is fetched before the fragment is added, and commitNow attaches the fragment
     * synchronously, so requireView works as soon as this returns.
     */
    private fun <F : Fragment> host(fragment: F, type: String, symbol: String): F {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ViewModelProvider(activity, WalletViewModelFactory())[WalletOperatorViewModel::class.java].fetchAsset(type, symbol)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    private fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    private fun Fragment.enter(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)

    /**
     * Collects the message text of every ToastDialog shown so far, in the order shown.
     */
    private fun toasts() = ShadowDialog.getShownDialogs().filterIsInstance<ToastDialog>()
        .map { it.findViewById<TextView>(R.id.tv_message).text.toString() }

    private fun awaitToast(text: String) {
        waitFor { toasts().any { text in it } }
        // Cancels the toasts once the one awaited has appeared, so later waits are not satisfied
        // by it.
        CustomToast.cancelAll()
    }

    @Test
    fun depositShowsTheDefaultNetworksAddressItsQrCodeAndTag() {
        AppTestEnv.awaitWork(app, "config")
        WalletEndpoints.transfer("OTC", "EXTERNAL_DEPOSIT", "CONFIRMING", "USDT", "25.5", "0", "from-chain", "0xdep")
        val deposit = host(DepositFragment.newInstance("USDT", "OTC"), "OTC", "USDT")
        val address = { deposit.text(R.id.tv_address) }

        // TRC20 is the default network; it takes a tag.
        waitFor { address().startsWith("D") }
        // The first address is the default network's, kept to compare with after switching back to
        // it.
        val trc20 = address()
        // The QR bitmap is generated after the address arrives, so it is waited for on its own.
        waitFor { deposit.bmpQrCode != null }
        assertEquals(View.VISIBLE, deposit.requireView().findViewById<View>(R.id.ll_tag).visibility)
        // The tag is expected to be six digits.
        assertTrue(deposit.text(R.id.tv_tag).matches(Regex("\\d{6}")))
        // Ethereum takes no tag: the row goes; back on TRC20 it shows the memo again.
        val memo = deposit.text(R.id.tv_tag)
        val networks = deposit.requireView().findViewById<RadioGroup>(R.id.rg_token_type)
        networks.getChildAt(0).performClick()
        // Child 0 is Ethereum: a new address different from the TRC20 one must arrive before the
        // tag row is checked.
        waitFor { address().startsWith("D") && address() != trc20 }
        assertEquals(View.GONE, deposit.requireView().findViewById<View>(R.id.ll_tag).visibility)
        networks.getChildAt(1).performClick()
        // Child 1 returns to TRC20, which gives back the same address and memo as before the
        // switch.
        assertEquals(listOf(trc20, memo), listOf(address(), deposit.text(R.id.tv_tag)))
        assertEquals(View.VISIBLE, deposit.requireView().findViewById<View>(R.id.ll_tag).visibility)
    }

    @Test
    fun transferOpensFromTheOtcAccountToTheExchangeAccount() {
        WalletEndpoints.setBalance("OTC:TRA", "5")
        WalletEndpoints.setBalance("EXCHANGE:TRA", "1")
        val transfer = host(TransformFragment.newInstance(AssetItemBean(cryptoCurrency = "TRA", available = "5"), "OTC"), "OTC", "TRA")
        // The page opens from the OTC account to the exchange account, whose balance it loads.
        waitFor { transfer.text(R.id.tv_available_to) == "1 TRA" }
        // The source side shows 5 TRA, the amount that both the bean and the OTC balance hold.
        assertEquals("5 TRA", transfer.text(R.id.tv_available_from))
    }

    @Test
    fun aMarginPairOffersToBorrowUpToItsLimit() {
        WalletEndpoints.setLoanLimit("MBA_USDT", "MBA", "3")
        // Both sides of the pair have nothing available, so the amount offered is the limit of 3
        // set above.
        val pair = MarginSymbolAssetBean().apply {
            symbol = "MBA_USDT"
            base = MarginSubAssetBean().apply { cryptoCurrency = "MBA"; available = "0" }
            quote = MarginSubAssetBean().apply { cryptoCurrency = "USDT"; available = "0" }
        }
        val borrow = host(MarginBorrowFragment.newInstance(pair), "MARGIN", "MBA_USDT")
        waitFor { borrow.text(R.id.tv_can_borrow) == "3" }
        borrow.click(R.id.tv_borrow_max)
        // Tapping max copies the borrowable amount into the quantity field unchanged.
        assertEquals("3", borrow.text(R.id.et_borrow_qty))
    }
}
