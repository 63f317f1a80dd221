/*
 * Tests AdDetailActivity as a list row opens it. open passes a minimal ad (id, coin, fiat,
 * placeholder price 1, no providers) and waits for adDetailBean. The loaded detail supplies the
 * real price and limits, so the 1500 from AdEndpoints drives every calculation, not the 1. The
 * helpers wait for dialogs by fragment tag. confirm clicks create, then the confirm dialog, then
 * reads the trade parcelable from the started OrderDetailActivity. Each test uses its own ad id
 * and coin so stored ads and balances don't collide.
 */
package com.jalnevik.coincola.ui.ad

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.BaseAdvertisement
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.AdEndpoints
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.ui.common.layOut
import com.jalnevik.coincola.ui.message.OrderDetailActivity
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal
import java.time.Duration

/**
 * Trading on an ad, opened as a list row opens it (the row's ad and the user's side): the
 * trade-create view that fits the ad, its checks, the confirm dialog, and the order the stand-in
 * makes, which the order chat opens with. Each test has an ad (and coin) of its own.
 */
@RunWith(RobolectricTestRunner::class)
class AdDetailActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun signIn() {
        // Waits for the "config" work before any screen opens.
        AppTestEnv.awaitWork(app, "config")
        val token = AccountEndpoints.signUp("dora", "dora@example.com", "secret1")
        // clear() drops the previous test's keys before saving the token, the user id and the
        // email_bound flag.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().clear()
            .putString("token", token).putString("user_id", AccountEndpoints.id(token)).putBoolean("email_bound", true).commit()
    }

    /**
     * Advances the main looper by 200 ms, so updates posted with a short delay have run before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun open(id: String, coin: String, fiat: String, side: String): AdDetailActivity {
        // The JSON gives only what a list row would pass; price 1 is overwritten by the detail
        // loaded afterwards.
        val ad = JsonUtils.mapper.readValue("""{"id":"$id","crypto_currency":"$coin","currency":"$fiat","price":1,
            "payment_providers":[]}""", BaseAdvertisement::class.java)
        val activity = Robolectric.buildActivity(AdDetailActivity::class.java, AdDetailActivity.createIntent(app, ad, side)).setup().get()
        waitFor { activity.adDetailBean != null }
        return activity
    }

    private fun AdDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun AdDetailActivity.dialog(tag: String): DialogFragment {
        lateinit var dialog: DialogFragment
        // The fragment is captured when found, so the caller gets the same instance the wait saw.
        waitFor { (supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.also { dialog = it } != null }
        return dialog
    }

    private fun AdDetailActivity.confirmDialog() =
        dialog("OtcTradeConfirmDialog").requireView().findViewById<View>(R.id.btn_confirm).performClick()

    /** Confirms the trade in the confirm dialog, and returns the order the order chat opens with. */
    private fun AdDetailActivity.confirm(): AdvertiseTradeBean {
        findViewById<View>(R.id.btn_create).performClick()
        confirmDialog()
        return openedTrade()
    }

    private fun AdDetailActivity.openedTrade(): AdvertiseTradeBean {
        var trade: AdvertiseTradeBean? = null
        waitFor {
            // Consumes started intents until one appears; the assertion fails if the first screen
            // started isn't the order chat.
            shadowOf(this).nextStartedActivity?.also {
                assertEquals(OrderDetailActivity::class.java.name, it.component!!.className)
                trade = it.getParcelableExtra("trade")
            } != null
        }
        return trade!!
    }

    @Test
    fun aFiatBuyWithinTheLimitsOpensTheOrderChat() {
        AdEndpoints.addAd("GENERAL", "dt1", "u91", "SELL", "USDT", "NGN", "1500", "1000", "50000", "OPAY")
        val activity = open("dt1", "USDT", "NGN", "BUY")
        assertEquals(app.getString(R.string.otc_ad_detail_buy_immediately), activity.text(R.id.btn_create))
        val amount = activity.findViewById<EditText>(R.id.et_amount).apply { requestFocus() }
        amount.setText("60000")
        idle()
        // 60000 NGN at a price of 1500 is 40 USDT.
        assertEquals("40", activity.text(R.id.et_quantity))
        // Above the ad's maximum: the limit turns red and nothing is confirmed.
        activity.findViewById<View>(R.id.btn_create).performClick()
        idle()
        // 60000 exceeds the ad's 50000 maximum, so the limit text turns red and no confirm dialog
        // opens.
        assertEquals(app.getColor(R.color.red_primary), activity.findViewById<TextView>(R.id.tv_limit_amount).currentTextColor)
        assertNull(activity.supportFragmentManager.findFragmentByTag("OtcTradeConfirmDialog"))

        amount.setText("3000")
        idle()
        // 3000 / 1500 = 2, within the 1000–50000 limits.
        assertEquals("2", activity.text(R.id.et_quantity))
        val trade = activity.confirm()
        assertEquals(3000.0, trade.amount.toDouble(), 0.0)
        assertEquals(2.0, trade.quantity.toDouble(), 0.0)
    }

    @Test
    fun aChangedPriceIsShownAndTheOrderGoesOnAtTheNewPrice() {
        AdEndpoints.addAd("GENERAL", "dt4", "u94", "SELL", "USDT", "NGN", "1500", "1000", "50000", "OPAY")
        val activity = open("dt4", "USDT", "NGN", "BUY")
        activity.findViewById<EditText>(R.id.et_amount).apply { requestFocus(); setText("3000") }
        idle()
        // The server's price changes after the amount is entered, so the next confirm finds a
        // different price.
        AdEndpoints.ad("dt4")["price"] = BigDecimal("2000")
        activity.findViewById<View>(R.id.btn_create).performClick()
        activity.confirmDialog()
        val tip = activity.dialog("price_updated")
        assertEquals(app.getString(R.string.otc_ad_price_updated_title), tip.requireView().findViewById<TextView>(R.id.title).text.toString())
        // Quantity is recomputed at the new price: 3000 / 2000 = 1.5.
        assertEquals("1.5", activity.text(R.id.et_quantity))
        // Accepting the new price goes back to the confirm dialog, and the order is created at
        // 1.5.
        tip.requireView().findViewById<View>(R.id.primary_button).performClick()
        activity.confirmDialog()
        assertEquals(1.5, activity.openedTrade().quantity.toDouble(), 0.0)
    }

    @Test
    fun anAdThatAsksForIdentityOffersTheKycGuide() {
        // An ad requiring identification changes the button text, and clicking opens the KYC guide
        // instead of the trade flow.
        AdEndpoints.addAd("GENERAL", "dt5", "u95", "SELL", "USDT", "NGN", "1500", "1000", "50000", "OPAY")["require_identification"] = true
        val activity = open("dt5", "USDT", "NGN", "BUY")
        assertEquals(app.getString(R.string.otc_ad_detail_need_kyc), activity.text(R.id.btn_create))
        activity.findViewById<View>(R.id.btn_create).performClick()
        activity.dialog("trade_kyc_guide")
    }

    @Test
    fun aFiatSellOfTheWholeBalance() {
        // Gives the user 3 DTS to sell.
        WalletEndpoints.setBalance("OTC:DTS", "3")
        AdEndpoints.addAd("GENERAL", "dt2", "u92", "BUY", "DTS", "NGN", "1500", "1000", "50000", "OPAY")
        val activity = open("dt2", "DTS", "NGN", "SELL")
        // The balance text is the label string followed by the amount and coin.
        waitFor { activity.text(R.id.tv_available_balance) == app.getString(R.string.otc_ad_detail_balance) + "3 DTS" }
        assertEquals(app.getString(R.string.otc_ad_detail_sell_immediately), activity.text(R.id.btn_create))
        activity.findViewById<View>(R.id.tv_sell_all).performClick()
        idle()
        // Selling all 3 DTS at 1500 fills the amount with 4500 NGN.
        assertEquals("4500", activity.text(R.id.et_amount))
        val trade = activity.confirm()
        assertEquals(3.0, trade.quantity.toDouble(), 0.0)
    }

    @Test
    fun aGiftCardOfAFixedAmount() {
        AdEndpoints.addAd("GIFT_CARD", "dt3", "u93", "SELL", "USDT", "USD", "1.25", "50", "100", "ITUNES").apply {
            // Fixed amounts replace free entry: the amount field opens a chooser of 50 and 100.
            put("exact_amounts", listOf(50, 100)); put("discount_rate", "0.8")
        }
        val activity = open("dt3", "USDT", "USD", "BUY")
        activity.findViewById<View>(R.id.layout_amount).performClick()
        idle()
        val amounts = (activity.supportFragmentManager.findFragmentByTag("ChooseCryptoCurrencyDialog") as DialogFragment)
            .requireView().findViewById<RecyclerView>(R.id.recycler_view).apply { layOut() }
        // Position 1 in the chooser is 100.
        amounts.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals("100", activity.text(R.id.tv_amount))
        assertEquals("80", activity.text(R.id.tv_quantity))
        val trade = activity.confirm()
        assertEquals(100.0, trade.amount.toDouble(), 0.0)
        assertEquals("GIFT_CARD", trade.advertisement_type)
        // The order's screen shows the ad's price, discount rate and card.
        val details = Robolectric.buildActivity(OrderDetailActivity::class.java, OrderDetailActivity.createIntent(app, trade)).setup().get()
            .findViewById<View>(R.id.fl_trade_detail)
        // idle() runs inside each poll, so the order screen's delayed loads can land before the
        // text is checked.
        waitFor { idle(); details.findViewById<TextView>(R.id.tv_price).text.toString() == "1.25 USD" }
        assertEquals(listOf("0.8", "Itunes"), listOf(R.id.tv_discount_rate, R.id.tv_payment).map { details.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun aBuyInUsdOnAnNgnAdWithAUsdMarginPrice() {
        // The coin's USD price is 2, so the ad's 3000 NGN price makes 3000 / 2 = 1500 NGN a USD.
        AdEndpoints.setCoinPrice("DUS", "2")
        AdEndpoints.addAd("GENERAL", "dt6", "u96", "SELL", "DUS", "NGN", "3000", "1500", "45000", "OPAY")
        val activity = open("dt6", "DUS", "NGN", "BUY")
        activity.findViewById<View>(R.id.tv_currency).performClick()
        idle()
        (activity.supportFragmentManager.findFragmentByTag("ChooseCryptoCurrencyDialog") as DialogFragment).requireView()
            .findViewById<RecyclerView>(R.id.recycler_view).apply { layOut() }.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        // At 1500 NGN a USD (the ad's price over the coin's USD price), the limits are 1 to 30 USD.
        assertEquals(app.getString(R.string.otc_ad_detail_limit) + "1-30 USD", activity.text(R.id.tv_limit_amount))
        // 20 USD × 1500 = 30000 NGN, and 30000 / 3000 = 10 DUS.
        activity.findViewById<EditText>(R.id.et_amount).apply { requestFocus(); setText("20") }
        idle()
        assertEquals("10", activity.text(R.id.et_quantity))
        val trade = activity.confirm()
        // The order is placed in the ad's fiat, 30000 NGN, not in the 20 USD that was typed.
        assertEquals(30000.0, trade.amount.toDouble(), 0.0)
        assertEquals(10.0, trade.quantity.toDouble(), 0.0)
    }
}
