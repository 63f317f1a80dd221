/*
 * Robolectric tests take an order through its stages on OrderDetailActivity, one buyer and one
 * seller per test. Each test adds a trade in a chosen stage through OrderListEndpoints, signs the
 * acting account in, opens the screen as its callers do, and taps its buttons and the dialogs that
 * follow. Success is judged mostly by the stage the backend reports through serverStage, polled
 * with waitFor. Some tests also read the screen's tip or countdown, the other side's IM inbox, or
 * the intent the screen starts. Each role change needs signIn followed by a fresh open, because
 * the screen takes its role from the trade fetched at open.
 */
package com.jalnevik.coincola.ui.message

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.stub.server.OrderListEndpoints
import com.jalnevik.coincola.ui.help.TradeAppealActivity
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.support.PasswordEncryptor
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import com.jalnevik.coincola.model.repository.im.ImRepository
import io.rong.imlib.RongIMClient
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The order screen, opened as the wallet ledger and the ad screen open it (createIntent with the
 * trade): the buyer marks the order paid within its payment window, the seller releases it with the payment password,
 * both comment; a cancel with its reason and a restart; the appeal of a paid order once its wait has run.
 */
@RunWith(RobolectricTestRunner::class)
class OrderDetailActivityTest {

    /**
     * The application context resolves the expected strings.
     */
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var buyer: String
    private lateinit var seller: String
    private val bobId get() = AccountEndpoints.id(buyer)
    private val sueId get() = AccountEndpoints.id(seller)

    @Before
    fun users() {
        AppTestEnv.awaitWork(app, "config")
        // Removes earlier tests' trades, so each id here is the only trade of its test.
        OrderListEndpoints.clear()
        buyer = signUp("bob")
        seller = signUp("sue")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(id: String): OrderDetailActivity {
        // Fetches the trade as the signed-in account, which decides whether the screen acts for
        // the buyer or the seller.
        val trade = runBlocking { RetrofitClient.instance.request { getOrderDetailByOrderId(id) }!!.getOrThrow() }
        return Robolectric.buildActivity(OrderDetailActivity::class.java, OrderDetailActivity.createIntent(app, trade)).setup().get()
    }

    /**
     * Reads the trade's stage enum name from the backend as the signed-in account sees it.
     */
    private fun serverStage(id: String) =
        runBlocking { RetrofitClient.instance.request { getOrderDetailByOrderId(id) }!!.getOrThrow().stage.name }

    /** Taps the view once the screen has drawn it from the trade it loads. */
    private fun OrderDetailActivity.tap(id: Int) {
        // Buttons are added only once the screen has drawn the trade, so this polls, running the
        // main looper on each try, until the view exists.
        waitFor { idle(); findViewById<View?>(id) != null }
        findViewById<View>(id).performClick()
    }

    /**
     * Reads the stage tip text the screen shows for the current state.
     */
    private fun tip(activity: OrderDetailActivity) = activity.findViewById<TextView>(R.id.tv_tip).text.toString()

    /**
     * Signs the seller in, taps release and confirms the dialog, then passes the pin straight to
     * onPasswordEntered instead of typing it. The bundle gives the trade id and guided=false, and
     * the activity is returned for later checks.
     */
    private fun releaseWith(pin: String, id: String): OrderDetailActivity {
        signIn(seller)
        val activity = open(id)
        activity.tap(R.id.tv_release)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        idle()
        activity.onPasswordEntered(pin, Bundle().apply { putString("trade_id", id); putBoolean("guided", false) })
        return activity
    }

    @Test
    fun theBuyerPaysAndTheSellerReleases() {
        // The trade starts unpaid, in PLACED_ORDER and created now, so its payment window has just
        // begun.
        val id = OrderListEndpoints.addTrade(bobId, sueId, "BUY", "USDT", "100", "14.2", "PLACED_ORDER", System.currentTimeMillis())
        signIn(buyer)
        val paying = open(id)
        // The payment window: the shortest payment deadline the platform config gives USD.
        waitFor { idle(); tip(paying) == "The seller's USDT is held in escrow. Pay within 15 minutes." }
        // The other party is named by its nickname, not its account id.
        assertEquals("sue", paying.findViewById<TextView>(R.id.tv_target_name).text.toString())
        // The clock counts on when the user comes back to the screen: the unpaid order does not turn expired.
        val countdown = paying.findViewById<TextView>(R.id.tv_countdown)
        // Just after creation a 15-minute window reads 14:xx, for example 14:59 after one second.
        waitFor { idle(); countdown.text.matches(Regex("14:\\d\\d")) }
        // Stopping, restarting and starting the activity stands in for leaving the screen and
        // coming back.
        InstrumentationRegistry.getInstrumentation().apply { callActivityOnStop(paying); callActivityOnRestart(paying); callActivityOnStart(paying) }
        val shown = countdown.text.toString()
        // The text has to change after the return, which shows the clock is still ticking.
        waitFor { idle(); countdown.text.toString() != shown }
        assertEquals(View.VISIBLE, countdown.visibility)
        paying.tap(R.id.btn_right)
        assertEquals("Mark this order as paid?", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message).text.toString())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        // Confirming the dialog moves the trade to BUYER_PAID, after which the tip turns to
        // waiting for release.
        waitFor { idle(); serverStage(id) == "BUYER_PAID" }
        waitFor { idle(); tip(paying) == "Waiting for the seller to release the USDT." }

        signIn(seller)
        // The seller's payment password is set, encrypted and sent twice, before the release uses
        // the plain "246810".
        val pin = PasswordEncryptor.encrypt("246810".toCharArray())
        runBlocking { RetrofitClient.instance.request { setPaymentPassword(pin, pin) } }
        val releasing = releaseWith("246810", id)
        // A matching pin moves the trade to SELLER_CONFIRMED.
        waitFor { idle(); serverStage(id) == "SELLER_CONFIRMED" }
        // The screen shows the released stage.
        waitFor { idle(); tip(releasing) == app.getString(R.string.otc_trade_tip_seller_wait_comment, "USDT") }
    }

    @Test
    fun aWrongPaymentPasswordReleasesNothing() {
        // The trade starts already paid, and the pin used, "135790", does not match the one set,
        // "246810".
        val id = OrderListEndpoints.addTrade(bobId, sueId, "BUY", "USDT", "100", "14.2", "BUYER_PAID", System.currentTimeMillis())
        signIn(seller)
        val pin = PasswordEncryptor.encrypt("246810".toCharArray())
        runBlocking { RetrofitClient.instance.request { setPaymentPassword(pin, pin) } }
        releaseWith("135790", id)
        idle()
        // After the looper is flushed, the stage is still BUYER_PAID.
        assertEquals("BUYER_PAID", serverStage(id))
    }

    @Test
    fun bothPartiesCommentAndTheOrderFinishes() {
        // After release, the seller's action button reads "Leave feedback", and tapping it moves
        // the trade to SELLER_COMMENTED.
        val id = OrderListEndpoints.addTrade(bobId, sueId, "BUY", "USDT", "100", "14.2", "SELLER_CONFIRMED", System.currentTimeMillis())
        signIn(seller)
        val commenting = open(id)
        waitFor { idle(); commenting.findViewById<TextView?>(R.id.btn_action)?.text?.toString() == "Leave feedback" }
        commenting.tap(R.id.btn_action)
        waitFor { idle(); serverStage(id) == "SELLER_COMMENTED" }

        signIn(buyer)
        // The buyer's confirm, accepted in its dialog, finishes the trade.
        open(id).tap(R.id.btn_confirm)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        waitFor { idle(); serverStage(id) == "FINISHED" }
    }

    @Test
    fun theBuyerCancelsWithAReasonAndTheSellerRestarts() {
        val id = OrderListEndpoints.addTrade(bobId, sueId, "BUY", "USDT", "100", "14.2", "PLACED_ORDER", System.currentTimeMillis())
        signIn(buyer)
        // The left button opens the cancel reason dialog.
        open(id).tap(R.id.btn_left)
        val reasons = ShadowDialog.getLatestDialog()
        reasons.findViewById<View>(R.id.btn_ok).performClick()
        idle()
        // No reason ticked: nothing is cancelled.
        assertEquals("PLACED_ORDER", serverStage(id))
        // Ticks the second CheckBox among the dialog's touchable views, after which OK closes the
        // trade.
        reasons.window!!.decorView.touchables.filterIsInstance<CheckBox>()[1].isChecked = true
        reasons.findViewById<View>(R.id.btn_ok).performClick()
        waitFor { idle(); serverStage(id) == "CLOSED" }

        signIn(seller)
        // On the closed order, the seller's action, once confirmed, returns it to PLACED_ORDER.
        open(id).tap(R.id.btn_action)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        waitFor { idle(); serverStage(id) == "PLACED_ORDER" }
    }

    @Test
    fun aTypedMessageReachesTheOtherSide() {
        val id = OrderListEndpoints.addTrade(bobId, sueId, "BUY", "USDT", "100", "14.2", "PLACED_ORDER", System.currentTimeMillis())
        signIn(buyer)
        // The IM client must be connected before a message can be sent.
        ImRepository().refreshToken()
        waitFor { RongIMClient.getInstance().currentConnectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED }
        val activity = open(id)
        // The text is set directly on the field, and then send is tapped; the seller's inbox is
        // polled for the message.
        activity.findViewById<TextView>(R.id.et_input).text = "Paying now"
        activity.findViewById<View>(R.id.tv_send).performClick()
        waitFor { idle(); inbox(sueId).contains("Paying now") }
    }

    @Test
    fun theBuyerAppealsAPaidOrder() {
        val id = OrderListEndpoints.addTrade(bobId, sueId, "BUY", "USDT", "100", "14.2", "BUYER_PAID", System.currentTimeMillis())
        signIn(buyer)
        // Opened by the order's link (a notification's), which names its chat.
        UrlRouter.open(app, "cc://app.example/otc/order?chat_id=chat$id")
        // The router starts the screen from the app context, so the intent is taken from the
        // shadow application and the activity is built from it.
        val activity = Robolectric.buildActivity(OrderDetailActivity::class.java, shadowOf(app as Application).nextStartedActivity).setup().get()
        // The appeal opens one payment window after the payment: its wait runs.
        waitFor { idle(); activity.findViewById<TextView?>(R.id.tv_appeal)?.text?.matches(Regex("Appeal 1[45]:\\d\\d")) == true }
        // Tapping appeal starts TradeAppealActivity with the role BUYER.
        activity.findViewById<View>(R.id.tv_appeal).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TradeAppealActivity::class.java.name, started.component!!.className)
        assertEquals("BUYER", started.getStringExtra("role"))
    }
}
