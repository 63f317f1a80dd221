/*
 * Covers red packets from the deep link into the hub through to sending from the create screen.
 * The sending tests check the amount and quantity limits, payment password entry and the balance
 * refresh. Each sending test awaits config work, signs in a new account and sets a payment
 * password through the API. It then marks the session as having a password and seeds USD prices
 * and OTC balances on the stub server. The create screen counts as loaded once its
 * balance-equivalent line has text. The local waitFor moves the main looper forward 100 ms per
 * turn, so delayed posts also run.
 */
package com.jalnevik.coincola.ui.redpacket

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.stub.server.SocialEndpoints
import com.jalnevik.coincola.utils.UrlRouter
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
import org.robolectric.shadows.ShadowSystemClock
import session.UserSession
import java.math.BigDecimal
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CreateRedPacketActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * idleFor moves Robolectric's clock forward, so delayed work on the main looper fires. Ten
     * seconds of real time caps the wait.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun theHubLinkOpensTheHubWhoseButtonOpensCreate() {
        // Opening the link starts the hub from the application context, so the intent is read from
        // the application's shadow.
        UrlRouter.open(app, "cc://coincola.com/redpacket")
        val hubIntent = shadowOf(app).nextStartedActivity
        assertEquals(RedPacketActivity::class.java.name, hubIntent.component!!.className)
        val hub = Robolectric.buildActivity(RedPacketActivity::class.java, hubIntent).setup().get()
        hub.findViewById<View>(R.id.create_view).performClick()
        assertEquals(CreateRedPacketActivity::class.java.name, shadowOf(hub).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRedPacketWithTooManySharesIsHeldBackAndAFixedOneIsSentAndShared() {
        AppTestEnv.awaitWork(app, "config")
        val token = AccountEndpoints.signUp("rita", "rita@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("user_id", AccountEndpoints.id(token)).commit()
        // The password is encrypted with the server's helper and sent as both the new password and
        // its confirmation.
        val password = AccountEndpoints.encrypt("135790")
        runBlocking { RetrofitClient.instance.apiService.setPaymentPassword(password, password) }
        // Prices and limits are in USD for the English app language.
        UserSession.getInstance().setHasPaymentPassword(true)
        SocialEndpoints.setPrice("USD", "BTC", "50000")
        CoreEndpoints.setOtcBalance("BTC", "1")

        val activity = Robolectric.buildActivity(CreateRedPacketActivity::class.java).setup().get()
        waitFor { activity.findViewById<TextView>(R.id.tv_balance_equivalent).text.isNotEmpty() }
        val send = activity.findViewById<View>(R.id.btn_send)
        val quantityError = activity.findViewById<TextView>(R.id.tv_quantity_error)
        activity.findViewById<EditText>(R.id.et_amount).setText("100")
        // A quantity of 501 packets must be rejected: the error shows and send stays disabled.
        activity.findViewById<EditText>(R.id.et_red_pack_quantity).setText("501")
        waitFor { quantityError.visibility == View.VISIBLE }
        assertFalse(send.isEnabled)

        activity.findViewById<EditText>(R.id.et_red_pack_quantity).setText("5")
        // Lowering the quantity to 5 must hide the error and enable send.
        waitFor { quantityError.visibility != View.VISIBLE && send.isEnabled }
        activity.findViewById<EditText>(R.id.et_name).setText("Team")
        // Send opens a password dialog, and the six digits set above are entered and confirmed.
        send.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_input).setText("135790")
        dialog.findViewById<View>(R.id.btn_ok).performClick()

        // A successful send finishes the screen and starts the share screen.
        waitFor { activity.isFinishing }
        assertEquals(ShareRedPacketActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val sent = SocialEndpoints.redPackets().last()
        // The server keeps number as the typed packet count and name as the entered name, both as
        // strings.
        assertEquals(listOf("BTC", "5", "Team"), listOf(sent["crypto_currency"], sent["number"], sent["name"]))
        // 100 USD at 50000 USD a coin.
        assertTrue(BigDecimal("0.002").compareTo(BigDecimal(sent["quantity"])) == 0)

        // Opened again, the screen shows what is left; another account signed in then sees its own balance.
        fun balance(): String {
            // Each call builds a new screen, so the balance is fetched again instead of kept from
            // the earlier screen.
            val screen = Robolectric.buildActivity(CreateRedPacketActivity::class.java).setup().get()
            waitFor { screen.findViewById<TextView>(R.id.tv_balance_equivalent).text.isNotEmpty() }
            return screen.findViewById<TextView>(R.id.tv_balance).text.toString()
        }
        // 1 BTC less the 0.002 sent leaves 0.998, shown with eight decimals.
        assertEquals("0.99800000 BTC", balance())
        // The session is cleared before the second account signs in, so the next screen uses the
        // new token.
        UserSession.getInstance().clearSession()
        val other = AccountEndpoints.signUp("rosa", "rosa@example.com", "secret1")
        UserSession.getInstance().signIn(other, AccountEndpoints.id(other), null, null, null, null, true)
        // The stand-in keeps one set of balances: it gives the new account's BTC from here on.
        CoreEndpoints.setOtcBalance("BTC", "0.3")
        // The value is expected exactly as set, 0.3, without the eight-decimal padding seen for
        // the first account.
        assertEquals("0.3 BTC", balance())
    }

    @Test
    fun inCoinModeALoadedPriceChecksTheTypedQuantityAgainstTheCoinsLimits() {
        AppTestEnv.awaitWork(app, "config")
        val token = AccountEndpoints.signUp("tamsin", "tamsin@example.com", "secret1")
        // This test signs in through UserSession directly rather than by writing preferences.
        UserSession.getInstance().signIn(token, AccountEndpoints.id(token), null, null, null, null, true)
        val password = AccountEndpoints.encrypt("246801")
        runBlocking { RetrofitClient.instance.apiService.setPaymentPassword(password, password) }
        UserSession.getInstance().setHasPaymentPassword(true)
        // Each of the three coins gets a USD price and a balance of 1, so every coin picked has a
        // price to load.
        listOf("BTC" to "50000", "ETH" to "2000", "LTC" to "100").forEach { (coin, price) ->
            SocialEndpoints.setPrice("USD", coin, price)
            CoreEndpoints.setOtcBalance(coin, "1")
        }
        val activity = Robolectric.buildActivity(CreateRedPacketActivity::class.java).setup().get()
        val equivalent = activity.findViewById<TextView>(R.id.tv_balance_equivalent)
        waitFor { equivalent.text.isNotEmpty() }
        val errors = mutableListOf<String>()
        // Records every text written to the amount error line, so an error in a coin's unit is
        // caught even if it shows only briefly.
        activity.findViewById<TextView>(R.id.tv_amount_error).doAfterTextChanged { errors += it.toString() }
        // Switches amount entry to coin mode before the coins are picked.
        activity.findViewById<View>(R.id.btn_switch_mode).performClick()
        // ETH's price arrives on an empty field, LTC's on 0.1 LTC typed at once (within 0.002 to 8 LTC). The price takes
        // longer than the pause after typing (unless the stand-in answers while the test types): the field is read first.
        listOf("ETH" to "", "LTC" to "0.1").forEach { (coin, typed) ->
            activity.findViewById<View>(R.id.layout_picker).performClick()
            // The picker dialog's content holds a ListView as its first child, and the coin is
            // clicked at the position whose item equals it.
            val list = (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ListView
            list.performItemClick(null, (0 until list.count).first { list.getItemAtPosition(it) == coin }, 0)
            activity.findViewById<EditText>(R.id.et_amount).setText(typed)
            // Moves the clock past the pause after typing, so the delayed check runs on the typed
            // value.
            ShadowSystemClock.advanceBy(Duration.ofMillis(600))
            waitFor { equivalent.text.isNotEmpty() }
        }
        // Only the limits' own line (in USD) was written: no error in a coin's unit.
        assertEquals(setOf("The total is at least 0.2 USD"), errors.toSet())

        // Sent in two, the red packet carries the 0.1 LTC typed.
        activity.findViewById<EditText>(R.id.et_red_pack_quantity).setText("2")
        val send = activity.findViewById<View>(R.id.btn_send)
        // Two packets sharing 0.1 LTC fall within the limits, so send becomes enabled.
        waitFor { send.isEnabled }
        send.performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_input).setText("246801")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        waitFor { activity.isFinishing }
        val sent = SocialEndpoints.redPackets().last()
        assertEquals(listOf("LTC", "2"), listOf(sent["crypto_currency"], sent["number"]))
        // stripTrailingZeros removes any extra scale the server keeps, so a stored 0.10000000
        // compares as 0.1.
        assertEquals("0.1", BigDecimal(sent["quantity"]).stripTrailingZeros().toPlainString())
    }
}
