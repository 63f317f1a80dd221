/*
 * Drives the withdrawal address book end to end under Robolectric. It prepares a signed-in session
 * with a payment password against the endpoint objects, opens the manager page for USDT, and
 * builds the add page from the intent its add button starts. The add page is filled in and its
 * network buttons are checked against the memo row. Submitting opens the payment password dialog,
 * which gets a wrong password and then the right one. The saved entry is then read back over the
 * API, and the add page's result is fed to the manager so its listed row can be picked.
 */
package com.jalnevik.coincola.ui.wallet

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.AddressBookBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.view.dialog.BiometricPaymentGuideDialog
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.UserSession
import java.security.Provider
import java.security.Security

/**
 * The withdrawal address book as the withdraw page opens it (AddressManagerActivity.newIntent), and
 * the page that adds an address under the payment password.
 * Needs (after the join): AddressManagerActivity, AddAddressActivity, PaymentPasswordDialog,
 * BiometricPaymentGuideDialog.
 */
@RunWith(RobolectricTestRunner::class)
class AddressManagerActivityTest {

    /**
     * Application context used to build intents and to write the session preferences.
     */
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val address = "0x52908400098527886E0F7030069857D2E4169EE7"

    /** An empty device key store (none under Robolectric), so adding falls back to the payment password. */
    private class DeviceKeyStore : Provider("AndroidKeyStore", "1.0", "an empty device key store") {
        /**
         * Registers the KeyStore type AndroidKeyStore against the JDK's JKS implementation class,
         * so a lookup of that type by name finds a store instead of failing.
         */
        init { put("KeyStore.AndroidKeyStore", "sun.security.provider.JavaKeyStore\$JKS") }
    }

    /**
     * Measuring and laying out with fixed bounds makes the RecyclerView bind its children, since
     * no real layout pass runs here; 5000 px of height leaves room for every row, and each child's
     * tv_remark text is returned.
     */
    private fun rows(list: RecyclerView): List<String> {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_remark).text.toString() }
    }

    @Test
    fun anAddressAddedWithThePaymentPasswordIsListedAndPickedAWrongPasswordIsShownInTheDialog() {
        // Security providers are global to the JVM, so the provider is removed by name in the
        // finally block even when an assertion inside fails.
        Security.addProvider(DeviceKeyStore())
        try {
            addAndPick()
        } finally {
            Security.removeProvider("AndroidKeyStore")
        }
    }

    private fun addAndPick() {
        AppTestEnv.awaitWork(app, "config")
        val token = AccountEndpoints.signUp("abby", "abby@example.com", "secret1")
        // The token and user id are committed synchronously into user_session before any activity
        // is built.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("user_id", AccountEndpoints.id(token)).commit()
        val password = AccountEndpoints.encrypt("pay321")
        // The same encrypted value goes in as both arguments of setPaymentPassword.
        runBlocking { RetrofitClient.instance.apiService.setPaymentPassword(password, password) }
        // The session flag is set to match the password just stored on the server.
        UserSession.getInstance().setHasPaymentPassword(true)

        val manager = Robolectric.buildActivity(AddressManagerActivity::class.java,
            AddressManagerActivity.newIntent(app, "USDT")).setup().get()
        val list = manager.findViewById<RecyclerView>(R.id.recycler_view)
        manager.findViewById<View>(R.id.add_button).performClick()
        // The started intent is kept because receiveResult later needs this same intent to route
        // the add page's result back to the manager.
        val addIntent = shadowOf(manager).nextStartedActivity
        val add = Robolectric.buildActivity(AddAddressActivity::class.java, addIntent).setup().get()
        add.findViewById<EditText>(R.id.et_address).setText(address)
        add.findViewById<EditText>(R.id.et_remark).setText("cold")
        // A memo typed on TRC20 (the default); Ethereum takes none: its row goes, comes back on TRC20, and none is saved.
        add.findViewById<EditText>(R.id.et_tag).setText("482913")
        val networks = add.findViewById<RadioGroup>(R.id.rg_token_type)
        // Radio children 0, 1 and 0 are tapped in turn, and la_tag's visibility is read after each
        // tap, giving GONE, VISIBLE, GONE; the last tap leaves child 0 checked, and the saved
        // token_type of ERC20 confirms that.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf(0, 1, 0).map {
            networks.getChildAt(it).performClick()
            add.findViewById<View>(R.id.la_tag).visibility
        })
        // The submit button becomes enabled asynchronously, so it is polled before it is clicked.
        waitFor { add.findViewById<View>(R.id.btn_submit).isEnabled }
        add.findViewById<View>(R.id.btn_submit).performClick()

        // A wrong payment password: the stand-in refuses it, the dialog shows why and nothing is added.
        waitFor { add.supportFragmentManager.findFragmentByTag("PaymentPasswordDialog")?.view != null }
        val dialog = add.supportFragmentManager.findFragmentByTag("PaymentPasswordDialog") as PaymentPasswordDialog
        dialog.requireView().findViewById<EditText>(R.id.et_password).setText("wrong0")
        dialog.requireView().findViewById<View>(R.id.btn_confirm).performClick()
        val error = dialog.requireView().findViewById<TextView>(R.id.tv_error)
        // The error text only appears once the server answers, so the test polls until it is
        // non-empty.
        waitFor { error.text.isNotEmpty() }
        assertEquals("Wrong payment password", error.text.toString())

        dialog.requireView().findViewById<EditText>(R.id.et_password).setText("pay321")
        dialog.requireView().findViewById<View>(R.id.btn_confirm).performClick()
        // Each poll dismisses a BiometricPaymentGuideDialog if one is showing, and the wait ends
        // once the add page is finishing.
        waitFor {
            (add.supportFragmentManager.fragments.filterIsInstance<BiometricPaymentGuideDialog>().firstOrNull()?.dismiss())
            add.isFinishing
        }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        val saved = runBlocking { RetrofitClient.instance.apiService.getCommonlyUsedWithdrawAddressList("USDT", 50, 0) }
        // Exactly one entry is expected: the address on ERC20 with an empty tag, so the typed memo
        // was dropped and the refused attempt saved nothing.
        assertEquals(listOf(listOf(address, "ERC20", "")), saved.data!!.addresses.map { listOf(it.address, it.token_type, it.tag) })

        // The new address is listed; picking it hands it back to the withdraw page.
        shadowOf(manager).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).resultIntent)
        waitFor { rows(list) == listOf("cold") }
        list.getChildAt(0).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(manager).resultCode)
        // The picked entry comes back under EXTRA_ADDRESS, carrying both the address and the
        // remark typed on the add page.
        val picked = shadowOf(manager).resultIntent.getParcelableExtra<AddressBookBean>(AddressManagerActivity.EXTRA_ADDRESS)!!
        assertEquals(address to "cold", picked.address to picked.remark)
    }
}
