/*
 * Robolectric tests of WithdrawFragment as it appears on WalletOperatorActivity's withdraw tab.
 * Before the activity is built, openPage signs up a fresh user, stores the token and user id in
 * the session preferences, sets the payment password over the API and gives the user 2 of the
 * coin. Withdrawals are confirmed through the PaymentPasswordDialog in the fragment's child
 * fragment manager, or through a biometric prompt that is enabled first on the payment-password
 * settings screen. Balances are compared with BigDecimal.compareTo, so that a scale difference
 * such as 1.5 against 1.50 does not fail a check. Each test runs inside DeviceKeyStore.use and
 * marks its withdrawals succeeded, so that other tests see only their own entries in the list of
 * withdrawals under way.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.bean.wallet.OutGoingBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.support.biometric.DeviceKeyStore
import com.jalnevik.coincola.ui.account.security.PaymentPasswordSettingsActivity
import com.jalnevik.coincola.ui.wallet.TransferHistoryDetailsActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import session.UserSession
import java.math.BigDecimal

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

    /** The withdraw page of the user's OTC coin (2 of it), the user having set the payment password pay321. */
    private fun openPage(user: String, coin: String = "BTC", address: String = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT"): WithdrawFragment {
        AppTestEnv.awaitWork(app, "config")
        val token = AccountEndpoints.signUp(user, "$user@example.com", "secret1")
        // commit writes the session synchronously, so the activity built below already has the
        // token.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("user_id", AccountEndpoints.id(token)).commit()
        val password = AccountEndpoints.encrypt("pay321")
        // Sets the payment password on the server, blocking until it answers, because the later
        // confirmations check it.
        runBlocking { RetrofitClient.instance.apiService.setPaymentPassword(password, password) }
        // The local session flag is set as well, so that the page asks for the payment password.
        UserSession.getInstance().setHasPaymentPassword(true)
        WalletEndpoints.setBalance("OTC:$coin", "2")

        val activity = Robolectric.buildActivity(WalletOperatorActivity::class.java, WalletOperatorActivity.newIntentWithAsset(
            app, AssetItemBean(cryptoCurrency = coin, available = "2"), "OTC", 2)).setup().get()
        // single() requires exactly one withdraw page among the activity's fragments.
        val page = activity.supportFragmentManager.fragments.filterIsInstance<WithdrawFragment>().single()
        // The chain's fee info is in (the stand-in's coins are free).
        waitFor { page.requireView().findViewById<TextView>(R.id.tv_fee).text.toString() == "0 $coin" }
        page.requireView().findViewById<EditText>(R.id.et_address).setText(address)
        return page
    }

    /** Withdraws the quantity with the payment password; gives the list of withdrawals under way. */
    private fun WithdrawFragment.withdrawWithPassword(quantity: String): ListView {
        val view = requireView()
        view.findViewById<EditText>(R.id.et_quantity).setText(quantity)
        // The button is only pressed once the page has enabled it for the typed amount.
        waitFor { view.findViewById<View>(R.id.btn_withdraw).isEnabled }
        view.findViewById<View>(R.id.btn_withdraw).performClick()
        waitForDialog(this).requireView().run {
            findViewById<EditText>(R.id.et_password).setText("pay321")
            findViewById<View>(R.id.btn_confirm).performClick()
        }
        // Returned right after confirming; callers wait on the list themselves.
        return view.findViewById(R.id.lv_out_going)
    }

    @Test
    fun aWithdrawalAboveTheBalanceIsHeldBackAndOneWithThePaymentPasswordIsMadeAndListed() = DeviceKeyStore.use {
        val page = openPage("wendy")
        val view = page.requireView()

        // More than the balance: held back on the page, nothing sent.
        view.findViewById<EditText>(R.id.et_quantity).setText("3")
        waitFor { view.findViewById<View>(R.id.btn_withdraw).isEnabled }
        view.findViewById<View>(R.id.btn_withdraw).performClick()
        // Asking for 3 when the balance is 2 only raises the not-enough warning; the toast is then
        // cancelled so the success check below sees a fresh one.
        waitFor { toasts().any { it == app.getString(R.string.wallet_available_not_enough) } }
        CustomToast.cancelAll()
        assertEquals(0, BigDecimal("2").compareTo(WalletEndpoints.balance("OTC:BTC")))

        view.findViewById<EditText>(R.id.et_quantity).setText("0.5")
        view.findViewById<View>(R.id.btn_withdraw).performClick()
        val dialog = waitForDialog(page)
        dialog.requireView().findViewById<EditText>(R.id.et_password).setText("pay321")
        dialog.requireView().findViewById<View>(R.id.btn_confirm).performClick()

        waitFor { toasts().any { it == app.getString(R.string.wallet_withdrawal_success) } }
        // 2 less the 0.5 withdrawn leaves 1.5; a successful withdrawal also clears the address
        // field.
        assertEquals(0, BigDecimal("1.5").compareTo(WalletEndpoints.balance("OTC:BTC")))
        val outgoing = view.findViewById<ListView>(R.id.lv_out_going)
        waitFor { outgoing.adapter?.count == 1 }
        assertEquals("", view.findViewById<EditText>(R.id.et_address).text.toString())
    }

    @Test
    fun aWithdrawalUnderWayOpensItsDetailOnTheChainItWasSentOn() = DeviceKeyStore.use {
        val page = openPage("wanda")
        val outgoing = page.withdrawWithPassword("0.4")
        // Waits until the first row is this withdrawal of 0.4, compared by value.
        waitFor { (outgoing.adapter?.takeIf { it.count > 0 }?.getItem(0) as OutGoingBean?)?.quantity?.compareTo(BigDecimal("0.4")) == 0 }
        outgoing.performItemClick(null, 0, 0)
        // The detail is started asynchronously after the tap, so the intent is peeked for before
        // it is taken.
        waitFor { shadowOf(page.requireActivity()).peekNextStartedActivity() != null }
        val detail = Robolectric.buildActivity(TransferHistoryDetailsActivity::class.java,
            shadowOf(page.requireActivity()).nextStartedActivity).setup().get()
        assertEquals("Bitcoin", detail.findViewById<TextView>(R.id.tv_network).text.toString())
        // Marked succeeded so that it leaves the list of withdrawals under way.
        WalletEndpoints.setStatus((outgoing.adapter.getItem(0) as OutGoingBean).id, "SUCCEEDED")
    }

    @Test
    fun theMemoRowFollowsTheNetworkAndAHiddenOneSendsNoTag() = DeviceKeyStore.use {
        val page = openPage("wren", "USDT", "0x52908400098527886E0F7030069857D2E4169EE7")
        val view = page.requireView()
        // A memo typed on TRC20 (the default); Ethereum takes none: its row goes, comes back on TRC20.
        view.findViewById<EditText>(R.id.et_address_tag).setText("482913")
        val networks = view.findViewById<RadioGroup>(R.id.rg_token_type)
        // Ethereum, TRC20, then Ethereum again: the tag row is hidden, shown, then hidden, and the
        // page ends on Ethereum.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf(0, 1, 0).map {
            networks.getChildAt(it).performClick()
            view.findViewById<View>(R.id.la_address_tag).visibility
        })
        val outgoing = page.withdrawWithPassword("0.5")
        waitFor { outgoing.adapter?.count == 1 }
        val sent = outgoing.adapter.getItem(0) as OutGoingBean
        // Sent on ERC20, and the memo typed earlier is not sent because its row was hidden.
        assertEquals("ERC20" to "", sent.token_type to sent.tag)
        WalletEndpoints.setStatus(sent.id, "SUCCEEDED")
    }

    /**
     * Biometric payment turned on as the user does, on the payment-password settings' row (the
     * payment password, then the prompt), the page asks for biometrics; the prompt's success has
     * the key sign the identifier and a fresh nonce. A key the server does not know is refused
     * (1208) and shown; the registered one makes the withdrawal.
     */
    @Test
    fun aWithdrawalWithBiometricsIsMadeAndListedAndAnUnknownKeyIsRefused() = DeviceKeyStore.use {
        val page = openPage("wilma")
        // The biometric manager reports that it can authenticate, which the settings row needs
        // before it turns visible and enabled.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val settings = Robolectric.buildActivity(PaymentPasswordSettingsActivity::class.java,
            Intent(app, PaymentPasswordSettingsActivity::class.java)).setup().get()
        val row = settings.findViewById<View>(R.id.biometric_payment)
        waitFor { row.visibility == View.VISIBLE && row.isEnabled }
        row.performClick()
        waitFor { (settings.supportFragmentManager.findFragmentByTag("PaymentPasswordDialog") as? PaymentPasswordDialog)?.view != null }
        val dialog = (settings.supportFragmentManager.findFragmentByTag("PaymentPasswordDialog") as PaymentPasswordDialog).requireView()
        dialog.findViewById<EditText>(R.id.et_password).setText("pay321")
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The switch turns on only after the password and the prompt have both succeeded; its
        // toast is then cancelled.
        waitFor { settings.findViewById<CompoundButton>(R.id.payment_switch).isChecked }
        CustomToast.cancelAll()
        // Turning it on stored exactly one key, which is kept with its identifier so it can be
        // swapped out and restored.
        val key = DeviceKeyStore.keys.values.single()
        val identifier = DeviceKeyStore.keys.keys.single()
        val view = page.requireView()

        fun withBiometrics(quantity: String) {
            view.findViewById<EditText>(R.id.et_quantity).setText(quantity)
            waitFor { view.findViewById<View>(R.id.btn_withdraw).isEnabled }
            view.findViewById<View>(R.id.btn_withdraw).performClick()
            // Authentication is triggered only once both the biometric fragment and the prompt
            // exist.
            waitFor { page.requireActivity().supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null
                    && ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        }

        // A fresh key under the same identifier signs with a key the server has not registered.
        DeviceKeyStore.keys[identifier] = DeviceKeyStore.ecKey()
        withBiometrics("0.3")
        waitFor { toasts().any { it == "The biometric signature does not check out" } }
        CustomToast.cancelAll()
        // The refused attempt leaves the balance at 2.
        assertEquals(0, BigDecimal("2").compareTo(WalletEndpoints.balance("OTC:BTC")))
        // The stand-in's withdrawals under way are every user's.
        waitFor { RetrofitClient.instance.okHttpClient.dispatcher.runningCallsCount() == 0 }
        val outgoing = view.findViewById<ListView>(R.id.lv_out_going)
        // Since the list is shared by all users, the count before this withdrawal is the baseline.
        val listed = outgoing.adapter?.count ?: 0

        // With the registered key back, 0.5 goes through and leaves 1.5, adding one row to the
        // list.
        DeviceKeyStore.keys[identifier] = key
        withBiometrics("0.5")
        waitFor { toasts().any { it == app.getString(R.string.wallet_withdrawal_success) } }
        assertEquals(0, BigDecimal("1.5").compareTo(WalletEndpoints.balance("OTC:BTC")))
        waitFor { outgoing.adapter?.count == listed + 1 }
        // Sent on, so that the other test's list holds only its own withdrawal.
        WalletEndpoints.setStatus((outgoing.adapter.getItem(0) as OutGoingBean).id, "SUCCEEDED")
    }

    /**
     * The dialog is shown in the page's child fragment manager and gets its view asynchronously,
     * so the helper waits for the view before returning the dialog.
     */
    private fun waitForDialog(page: WithdrawFragment): PaymentPasswordDialog {
        waitFor { page.childFragmentManager.findFragmentByTag("PaymentPasswordDialog")?.view != null }
        return page.childFragmentManager.findFragmentByTag("PaymentPasswordDialog") as PaymentPasswordDialog
    }
}
