package com.jalnevik.coincola.ui.wallet.fragment

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.security.keystore.KeyGenParameterSpec
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.bean.wallet.OutGoingBean
import com.jalnevik.coincola.model.datastore.AppDataStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.ui.wallet.TransferHistoryDetailsActivity
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.jalnevik.coincola.view.toast.CustomToast
import com.jalnevik.coincola.view.toast.ToastDialog
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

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
     * The device key store the payment's biometric check opens (not under Robolectric): kept in
     * memory across opens, empty unless a test puts a key (then biometrics are offered); its EC
     * generator makes a key under the KeyGenParameterSpec's alias, as the device's does.
     */
    private class DeviceKeyStore : Provider("AndroidKeyStore", "1.0", "an in-memory device key store") {
        init {
            put("KeyStore.AndroidKeyStore", Keys::class.java.name)
            put("KeyPairGenerator.EC", Generator::class.java.name)
        }
    }

    class Keys : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key as PrivateKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = error("not kept")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = error("not kept")
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) {}
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun generateKeyPair(): KeyPair = ecKey().also { keys[alias] = it.private }
    }

    private fun inDeviceKeyStore(test: () -> Unit) {
        Security.addProvider(DeviceKeyStore())
        try {
            test()
        } finally {
            Security.removeProvider("AndroidKeyStore")
            keys.clear()
        }
    }

    /** The withdraw page of the user's OTC BTC (2 of it), the user having set the payment password pay321. */
    private fun openPage(user: String): WithdrawFragment {
        AppTestEnv.awaitWork(app, "config")
        val token = AccountEndpoints.signUp(user, "$user@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("user_id", user).commit()
        val password = AccountEndpoints.encrypt("pay321")
        runBlocking { RetrofitClient.instance.apiService.setPaymentPassword(password, password) }
        UserSession.getInstance().setHasPaymentPassword(true)
        WalletEndpoints.setBalance("OTC:BTC", "2")

        val activity = Robolectric.buildActivity(WalletOperatorActivity::class.java, WalletOperatorActivity.newIntentWithAsset(
            app, AssetItemBean(cryptoCurrency = "BTC", available = "2"), "OTC", 2)).setup().get()
        val page = activity.supportFragmentManager.fragments.filterIsInstance<WithdrawFragment>().single()
        // The chain's fee info is in (the stand-in's BTC is free).
        waitFor { page.requireView().findViewById<TextView>(R.id.tv_fee).text.toString() == "0 BTC" }
        page.requireView().findViewById<EditText>(R.id.et_address).setText("1BoatSLRHtKNngkdXEeobR76b53LETtpyT")
        return page
    }

    @Test
    fun aWithdrawalAboveTheBalanceIsHeldBackAndOneWithThePaymentPasswordIsMadeAndListed() = inDeviceKeyStore {
        val page = openPage("wendy")
        val view = page.requireView()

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

    @Test
    fun aWithdrawalUnderWayOpensItsDetailOnTheChainItWasSentOn() = inDeviceKeyStore {
        val page = openPage("wanda")
        val view = page.requireView()
        view.findViewById<EditText>(R.id.et_quantity).setText("0.4")
        waitFor { view.findViewById<View>(R.id.btn_withdraw).isEnabled }
        view.findViewById<View>(R.id.btn_withdraw).performClick()
        waitForDialog(page).requireView().run {
            findViewById<EditText>(R.id.et_password).setText("pay321")
            findViewById<View>(R.id.btn_confirm).performClick()
        }
        val outgoing = view.findViewById<ListView>(R.id.lv_out_going)
        waitFor { (outgoing.adapter?.takeIf { it.count > 0 }?.getItem(0) as OutGoingBean?)?.quantity?.compareTo(BigDecimal("0.4")) == 0 }
        outgoing.performItemClick(null, 0, 0)
        waitFor { shadowOf(page.requireActivity()).peekNextStartedActivity() != null }
        val detail = Robolectric.buildActivity(TransferHistoryDetailsActivity::class.java,
            shadowOf(page.requireActivity()).nextStartedActivity).setup().get()
        assertEquals("Bitcoin", detail.findViewById<TextView>(R.id.tv_network).text.toString())
        WalletEndpoints.setStatus((outgoing.adapter.getItem(0) as OutGoingBean).id, "SUCCEEDED")
    }

    /**
     * With a PAYMENT key registered under the device's identifier for the user, the page asks for
     * biometrics; the prompt's success has the key sign the identifier and a fresh nonce. A key the
     * server does not know is refused (1208) and shown; the registered one makes the withdrawal.
     */
    @Test
    fun aWithdrawalWithBiometricsIsMadeAndListedAndAnUnknownKeyIsRefused() = inDeviceKeyStore {
        val key = ecKey()
        val pub = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(key.public.encoded)
        val password = AccountEndpoints.encrypt("pay321")
        val page = openPage("wilma")
        runBlocking {
            val api = RetrofitClient.instance.loginRegisterKTApi
            val nonce = api.getBiometricNonce("PAYMENT", "device-wilma")!!.data!!.nonce
            val sign = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(Signature.getInstance("SHA256withECDSA")
                .run { initSign(key.private); update("device-wilma$nonce".toByteArray()); sign() })
            assertTrue(api.turnOnBiometrics(pub, "device-wilma", sign, "PAYMENT", password)!!.success)
            AppDataStore.saveIdentifier("wilma", "device-wilma")
            AppDataStore.setBusinessBiometric("device-wilma", "PAYMENT", true)
        }
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val view = page.requireView()

        fun withBiometrics(quantity: String) {
            view.findViewById<EditText>(R.id.et_quantity).setText(quantity)
            waitFor { view.findViewById<View>(R.id.btn_withdraw).isEnabled }
            view.findViewById<View>(R.id.btn_withdraw).performClick()
            waitFor { page.requireActivity().supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null
                    && ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        }

        keys["device-wilma"] = ecKey().private
        withBiometrics("0.3")
        waitFor { toasts().any { it == "The biometric signature does not check out" } }
        CustomToast.cancelAll()
        assertEquals(0, BigDecimal("2").compareTo(WalletEndpoints.balance("OTC:BTC")))
        // The stand-in's withdrawals under way are every user's.
        waitFor { RetrofitClient.instance.okHttpClient.dispatcher.runningCallsCount() == 0 }
        val outgoing = view.findViewById<ListView>(R.id.lv_out_going)
        val listed = outgoing.adapter?.count ?: 0

        keys["device-wilma"] = key.private
        withBiometrics("0.5")
        waitFor { toasts().any { it == app.getString(R.string.wallet_withdrawal_success) } }
        assertEquals(0, BigDecimal("1.5").compareTo(WalletEndpoints.balance("OTC:BTC")))
        waitFor { outgoing.adapter?.count == listed + 1 }
        // Sent on, so that the other test's list holds only its own withdrawal.
        WalletEndpoints.setStatus((outgoing.adapter.getItem(0) as OutGoingBean).id, "SUCCEEDED")
    }

    private fun waitForDialog(page: WithdrawFragment): PaymentPasswordDialog {
        waitFor { page.childFragmentManager.findFragmentByTag("PaymentPasswordDialog")?.view != null }
        return page.childFragmentManager.findFragmentByTag("PaymentPasswordDialog") as PaymentPasswordDialog
    }

    companion object {
        /** The keys in the device key store, by alias. */
        val keys = ConcurrentHashMap<String, PrivateKey>()

        fun ecKey(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    }
}
