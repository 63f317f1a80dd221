package com.jalnevik.coincola.ui.wallet.fragment

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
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
import session.UserSession
import java.math.BigDecimal
import java.security.Provider
import java.security.Security

/**
 * The withdraw page as the wallet opens it: WalletOperatorActivity on its withdraw tab (operator 2).
 * Needs (after the join): WithdrawFragment, its pieces, WalletOperatorActivity, WalletModule (its
 * WithdrawFragment injector) in AppComponent, PaymentPasswordDialog, AddressManagerActivity.
 */
@RunWith(RobolectricTestRunner::class)
class WithdrawFragmentTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun toasts() = ShadowDialog.getShownDialogs().filterIsInstance<ToastDialog>()
        .map { it.findViewById<TextView>(R.id.tv_message).text.toString() }

    /**
     * The device key store the payment's biometric check opens (not under Robolectric): an empty
     * one, so the page falls back to the payment password as on a device without a payment key.
     */
    private class DeviceKeyStore : Provider("AndroidKeyStore", "1.0", "an empty device key store") {
        init { put("KeyStore.AndroidKeyStore", "sun.security.provider.JavaKeyStore\$JKS") }
    }

    @Test
    fun aWithdrawalAboveTheBalanceIsHeldBackAndOneWithThePaymentPasswordIsMadeAndListed() {
        Security.addProvider(DeviceKeyStore())
        try {
            withdraw()
        } finally {
            Security.removeProvider("AndroidKeyStore")
        }
    }

    private fun withdraw() {
        AppTestEnv.awaitWork(app, "config")
        val token = AccountEndpoints.signUp("wendy", "wendy@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("user_id", "wendy").commit()
        val password = AccountEndpoints.encrypt("pay321")
        runBlocking { RetrofitClient.instance.apiService.setPaymentPassword(password, password) }
        UserSession.getInstance().setHasPaymentPassword(true)
        WalletEndpoints.setBalance("OTC:BTC", "2")

        val activity = Robolectric.buildActivity(WalletOperatorActivity::class.java, WalletOperatorActivity.newIntentWithAsset(
            app, AssetItemBean(cryptoCurrency = "BTC", available = "2"), "OTC", 2)).setup().get()
        val page = activity.supportFragmentManager.fragments.filterIsInstance<WithdrawFragment>().single()
        val view = page.requireView()
        // The chain's fee info is in (the stand-in's BTC is free).
        waitFor { view.findViewById<TextView>(R.id.tv_fee).text.toString() == "0 BTC" }
        view.findViewById<EditText>(R.id.et_address).setText("1BoatSLRHtKNngkdXEeobR76b53LETtpyT")

        // More than the balance: held back on the page, nothing sent.
        view.findViewById<EditText>(R.id.et_quantity).setText("3")
        waitFor { view.findViewById<View>(R.id.btn_withdraw).isEnabled }
        view.findViewById<View>(R.id.btn_withdraw).performClick()
        waitFor { toasts().any { it == app.getString(R.string.wallet_available_not_enough) } }
        CustomToast.cancelAll()
        assertEquals(0, BigDecimal("2").compareTo(WalletEndpoints.balance("OTC:BTC")))

        view.findViewById<EditText>(R.id.et_quantity).setText("0.5")
        view.findViewById<View>(R.id.btn_withdraw).performClick()
        val dialog = waitForDialog(page)
        dialog.requireView().findViewById<EditText>(R.id.et_password).setText("pay321")
        dialog.requireView().findViewById<View>(R.id.btn_confirm).performClick()

        waitFor { toasts().any { it == app.getString(R.string.wallet_withdrawal_success) } }
        assertEquals(0, BigDecimal("1.5").compareTo(WalletEndpoints.balance("OTC:BTC")))
        val outgoing = view.findViewById<ListView>(R.id.lv_out_going)
        waitFor { outgoing.adapter?.count == 1 }
        assertEquals("", view.findViewById<EditText>(R.id.et_address).text.toString())
    }

    private fun waitForDialog(page: WithdrawFragment): PaymentPasswordDialog {
        waitFor { page.childFragmentManager.findFragmentByTag("PaymentPasswordDialog")?.view != null }
        return page.childFragmentManager.findFragmentByTag("PaymentPasswordDialog") as PaymentPasswordDialog
    }
}
