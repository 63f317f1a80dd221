/*
 * Robolectric tests drive the order screen, OrderDetailActivity, for trades made on the
 * advertiser's ads. Each test builds its trade through the endpoint objects and the app's own API
 * calls. It then opens the screen from the trade as the signed-in account fetches it, taps views,
 * and checks the intents started, the dialogs shown or the backend's state. Taps only post work to
 * the paused main looper, so idle() must run before each check. Results that arrive over the
 * network are polled with waitFor. Which account is signed in decides the role the screen shows,
 * so signIn always comes before open.
 */
package com.jalnevik.coincola.ui.message

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.order.OrderCancelReason
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.AdEndpoints
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.stub.server.OrderListEndpoints
import com.jalnevik.coincola.support.PasswordEncryptor
import com.jalnevik.coincola.ui.help.AdvertiseReportActivity
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.zendesk.HelpCenterActivity
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.waitFor
import config.HelpUrls
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The order screen's title menu (help, report, appeal), the gift-card follow-ups, a coupon the advertiser puts on the
 * trade, and the one-time guides. Trades are placed on ann's ads by abe, as the ad screen places them.
 */
@RunWith(RobolectricTestRunner::class)
class OrderChatMenuTest {

    /**
     * The application context builds the intents, resolves the expected strings, and owns the
     * shadow popup window that menu() reads.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds the token returned by signUp, not the account id; AccountEndpoints.id maps a token to
     * its id where an id is needed.
     */
    private lateinit var advertiser: String
    private lateinit var buyer: String

    @Before
    fun users() {
        // Waits for the app's background work named "config" before any trade exists, so the
        // screens open with that work done.
        AppTestEnv.awaitWork(app, "config")
        // Drops trades left by earlier tests, so every test starts with no orders.
        OrderListEndpoints.clear()
        // Signs both accounts up but signs neither in; order() signs in the buyer itself.
        advertiser = signUp("ann")
        buyer = signUp("abe")
    }

    /**
     * Runs every task queued on the main looper, so the work a click posts has taken effect before
     * the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs one API call on the test thread; the block gets the service both as receiver and as
     * argument, so a helper that takes the service can be passed `it`. A null result or a failed
     * response throws, which stops the test at the failing setup step.
     */
    private fun <T> call(block: suspend ApiService.(ApiService) -> ApiResponse<T>) =
        runBlocking { RetrofitClient.instance.request(block)!!.getOrThrow() }

    /** abe orders 60 USD of CMU on a new ad of ann's (type GENERAL or GIFT_CARD); the trade's id. */
    private fun order(type: String): String {
        // nanoTime makes each ad id unique within the run, so ads added by earlier tests never
        // collide with this one.
        val ad = "cm" + System.nanoTime()
        // The ad sells CMU for USD at 1.25, owned by the advertiser's id; the 60 USD ordered below
        // lies between its "50" and "100" bounds.
        AdEndpoints.addAd(type, ad, AccountEndpoints.id(advertiser), "SELL", "CMU", "USD", "1.25", "50", "100", "ITUNES")
        // The trade has to be created by the buyer's session, and the buyer stays signed in
        // afterwards, which the tests' first open relies on.
        signIn(buyer)
        // The coin amount follows from the price: 60.0 USD / 1.25 = 48.0 CMU, which is the figure
        // passed here.
        return call { createTradeFromOtc(ad, 60.0, "CMU", 1.25, 48.0, null, null, 0) }.id
    }

    private fun open(id: String): OrderDetailActivity {
        // Fetches the trade as the current account, so the screen built from it takes that
        // account's side of the trade.
        val trade = call { getOrderDetailByOrderId(id) }
        // setup() takes the activity through create, start and resume before idle() flushes what
        // those steps posted.
        return Robolectric.buildActivity(OrderDetailActivity::class.java, OrderDetailActivity.createIntent(app, trade)).setup().get()
            .also { idle() }
    }

    /** Taps the title's "..." and the menu row at position. */
    private fun menu(activity: OrderDetailActivity, position: Int) {
        // The title's right text opens the menu as a popup window; the shadow application hands
        // back the latest one shown.
        activity.findViewById<View>(R.id.title_right_text).performClick()
        val list = shadowOf(app).latestPopupWindow.contentView.findViewById<ListView>(R.id.list_view)
        // performItemClick needs a row view, so one is built from the adapter for the same
        // position. In these tests row 0 is help, row 1 is report and row 2 is appeal.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
    }

    /**
     * The shadow returns each started intent once and then moves on, or null when nothing was
     * started, so every check reads a fresh launch.
     */
    private fun started(activity: OrderDetailActivity) = shadowOf(activity).nextStartedActivity

    @Test
    fun theMenuOpensTheRoleHelpAndReportsTheTrade() {
        val id = order("GENERAL")
        val buying = open(id)
        // As the buyer, help opens the buyer's help page, and report names the trade and the
        // advertiser as the defendant.
        menu(buying, 0)
        assertEquals(HelpUrls.BUYER, started(buying).getStringExtra("url"))
        menu(buying, 1)
        val report = started(buying)
        assertEquals(AdvertiseReportActivity::class.java.name, report.component!!.className)
        assertEquals(id, report.getStringExtra("trade_id"))
        assertEquals(AccountEndpoints.id(advertiser), report.getStringExtra("defendant_id"))

        // Reopened as the advertiser, the same help row switches to the seller's page, shown in
        // WebActivity.
        signIn(advertiser)
        val selling = open(id)
        menu(selling, 0)
        val help = started(selling)
        assertEquals(WebActivity::class.java.name, help.component!!.className)
        assertEquals(HelpUrls.SELLER, help.getStringExtra("url"))
    }

    @Test
    fun anAppealFromTheMenuRemindsAnUnpaidBuyerAndSendsAClosedOrderToCustomerService() {
        val id = order("GENERAL")
        val unpaid = open(id)
        // While the order is unpaid, appeal only shows the non-payment reminder and starts no
        // screen.
        menu(unpaid, 2)
        assertEquals(app.getString(R.string.appeal_remind_non_payment),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_content).text.toString())
        assertNull(started(unpaid))

        // The buyer, still signed in, cancels with a reason, which closes the order before it is
        // opened again.
        runBlocking { RetrofitClient.instance.requestWithTip { cancelTrade(id, OrderCancelReason.UNSUITABLE_PRICE) } }
        val closed = open(id)
        menu(closed, 2)
        // On a closed order, the dialog's OK leads to the help center instead.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        assertEquals(HelpCenterActivity::class.java.name, started(closed).component!!.className)
    }

    @Test
    fun aGiftCardBuyerGoesOnToSellOrTransferTheCoin() {
        val id = order("GIFT_CARD")
        // The trade is taken through payment by the buyer, release by the advertiser and feedback
        // by the buyer, which brings it to the stage the sell and transfer buttons are checked on.
        call { paidTrade(id) }
        signIn(advertiser)
        // The payment password is set in encrypted form, sent as both password and confirmation,
        // while the release takes the plain "135246".
        val pin = PasswordEncryptor.encrypt("135246".toCharArray())
        call { setPaymentPassword(pin, pin) }
        call { ReleaseCoinCoroutine.run(it, id, "135246") }
        signIn(buyer)
        call { leaveFeedbackToTrade(id, true, "") }

        val activity = open(id)
        activity.findViewById<View>(R.id.btn_to_sell).performClick()
        val sell = started(activity)
        // Sell opens the main screen on its OTC tab, filtered to CMU ads of type BUY.
        assertEquals(MainActivity.TAB_OTC, sell.getIntExtra(MainActivity.EXTRA_PAGE_INDEX, -1))
        assertEquals("CMU", sell.getStringExtra("crypto_currency"))
        assertEquals("BUY", sell.getStringExtra("ad_type"))
        activity.findViewById<View>(R.id.btn_transfer).performClick()
        val transfer = started(activity)
        assertEquals(WalletOperatorActivity::class.java.name, transfer.component!!.className)
        // Transfer opens the wallet operator for CMU in the OTC asset.
        assertEquals("CMU", transfer.getStringExtra("symbol"))
        assertEquals("OTC", transfer.getStringExtra("asset_type"))
    }

    @Test
    fun theAdvertiserPutsACouponOnTheTrade() {
        // Clears coupons so cm-c1, an ACTIVE OTC award of 3 CMU, is the only one granted.
        CoreEndpoints.clearCoupons()
        CoreEndpoints.grantCoupon("cm-c1", "ACTIVE", mapOf("coupon_type" to "AWARD", "award_amount" to "3", "award_crypto_currency" to "CMU", "scene" to "OTC"))
        val id = order("GENERAL")
        signIn(advertiser)
        val activity = open(id)
        // Waits until no request is running, so the loads the screen starts on opening have
        // finished before the coupon row is tapped.
        waitFor { idle(); RetrofitClient.instance.okHttpClient.dispatcher.runningCallsCount() == 0 }
        activity.findViewById<View>(R.id.item_coupon).performClick()
        idle()
        // The picker dialog's content holds a ListView as its first child; row 1 is the one
        // picked.
        val picker = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        picker.performItemClick(picker.adapter.getView(1, null, picker), 1, 1)
        // Picking marks the coupon IN_USE on the backend, then the row shows the award label built
        // from "3" and "CMU".
        waitFor { idle(); CoreEndpoints.couponStatus("cm-c1") == "IN_USE" }
        waitFor { idle(); activity.findViewById<TextView>(R.id.tv_coupon).text.toString() == app.getString(R.string.coupon_label_award, "3", "CMU") }

        // ann renames herself: the buyer's order screen names her by the new nickname, the coupon kept.
        RetrofitClient.instance.userApi.renameUser("Annika").blockingGet()
        // The rename above ran as the advertiser, who was still signed in; the name check must run
        // as the buyer so tv_target_name shows the other party.
        signIn(buyer)
        assertEquals("Annika", open(id).findViewById<TextView>(R.id.tv_target_name).text.toString())
        // The coupon is read from the seller side of the trade, since the advertiser's ad sells.
        assertEquals("cm-c1", call { getOrderDetailByOrderId(id) }.seller.coupon!!.id)
    }

    /** The "Next" button of the guide shown over the screen, or null. */
    private fun guideNext(activity: OrderDetailActivity): Button? {
        // Searches the view tree depth first and returns the first Button whose text is "Next".
        fun find(v: View): Button? = when {
            v is Button && v.text == "Next" -> v
            // firstNotNullOfOrNull stops at the first child subtree that holds a match.
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // The search starts at the decor view, so views laid over the screen's content are found
        // too.
        return find(activity.window.decorView)
    }

    /** The tip the guide shows now, or null. */
    private fun guideTip(activity: OrderDetailActivity) =
        guideNext(activity)?.let { ((it.parent as ViewGroup).getChildAt(0) as TextView).text.toString() }

    @Test
    fun theBuyerGuideStepsThroughOnceAndIsNotShownAgain() {
        val id = order("GENERAL")
        // Two Next taps step through both buyer tips and close the guide; a second opening shows
        // none, so the guide stays dismissed after its activity is gone.
        val first = open(id)
        // The guide appears only after the screen has loaded, hence the wait.
        waitFor { idle(); guideTip(first) == "Chat with the seller here" }
        guideNext(first)!!.performClick()
        assertEquals("Mark the order paid once you have paid", guideTip(first))
        guideNext(first)!!.performClick()
        assertNull(guideTip(first))
        assertNull(guideTip(open(id)))
    }

    @Test
    fun theAppealGuideShowsOnceForAPaidOrder() {
        val id = order("GENERAL")
        // Once the order is paid, the guide is the single appeal tip.
        call { paidTrade(id) }
        val first = open(id)
        waitFor { idle(); guideTip(first) == "Appeal here if the trade goes wrong" }
        guideNext(first)!!.performClick()
        assertNull(guideTip(first))
        assertNull(guideTip(open(id)))
    }
}
