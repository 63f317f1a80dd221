/*
 * Checks AdShareActivity, which renders an ad as a shareable card and opens a share sheet as a
 * dialog over it. Each test waits for the config work, parses a MyAdvertisementItemBean from JSON
 * and starts the activity with createIntent. It then waits for the sheet to show before reading
 * the card. The copy-link action builds a link from the ad id and the referral code stored in
 * preferences, and dismissing the sheet finishes the activity. Gift-card ads show their fixed
 * amounts and discount rate, with a converted price added when AdEndpoints holds a rate for the
 * ad's currency.
 */
package com.jalnevik.coincola.ui.ad

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.stub.server.AdEndpoints
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.ui.ad.manage.AdShareActivity
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdShareActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun theAdCardIsSharedWithItsLinkAndClosingTheSheetCloses() {
        // Lets the background work named config finish before the screen starts.
        AppTestEnv.awaitWork(app, "config")
        // The screen reads the referral code from this preferences file and puts it into the
        // copied link as ref.
        app.getSharedPreferences("user_prefs_", Context.MODE_PRIVATE).edit().putString("referral_code", "R7").commit()
        val ad = JsonUtils.mapper.readValue("""{"id":"ad9","country_code":"NG","crypto_currency":"USDT","currency":"NGN",
            "price":1500,"min_amount":1000,"max_amount":50000,"created":0,"type":"SELL","status":"ONLINE",
            "advertisement_type":"GENERAL","payment_providers":[
            {"key":"BANK","name":"Bank transfer","payment_type":"BANK_TRANSFER"},
            {"key":"OPAY","name":"OPay","payment_type":"ONLINE_WALLET"}]}""", MyAdvertisementItemBean::class.java)
        val activity = Robolectric.buildActivity(AdShareActivity::class.java, AdShareActivity.createIntent(app, ad)).setup().get()
        // The sheet shows asynchronously after the activity starts, so the test polls for it.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }

        // A general SELL ad takes the general-sell title, filled with the coin.
        assertEquals(app.getString(R.string.ad_share_general_sell, "USDT"), activity.findViewById<TextView>(R.id.tv_title).text)
        // Minimum and maximum are joined by a dash and followed by the currency.
        assertEquals("1000 - 50000 NGN", activity.findViewById<TextView>(R.id.tv_volume).text)
        assertEquals("1500 NGN", activity.findViewById<TextView>(R.id.tv_price).text)
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rv_payment_providers).adapter!!.itemCount)

        val label = app.getString(R.string.share_copy_link)
        // A depth-first search finds the sheet's copy-link item by its text, since the test has no
        // id to look it up by.
        fun find(v: View): View? = if (v is TextView && v.text == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val dialog = ShadowDialog.getLatestDialog()
        find(dialog.window!!.decorView)!!.performClick()
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The link carries the ad id in its path and the referral code and a link source as query
        // parameters.
        assertEquals("https://share.example/en/ad-detail/ad9?ref=R7&utm_source=link", copied)
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Dismissing the sheet ends the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aGiftCardAdShowsItsRateInNairaAndItsFixedAmounts() {
        AppTestEnv.awaitWork(app, "config")
        // A rate of 1500 NGN per USD is the basis for the conversion below.
        AdEndpoints.setUsdRate("NGN", "1500")
        val ad = JsonUtils.mapper.readValue("""{"id":"ad10","country_code":"US","crypto_currency":"USDT","currency":"USD",
            "price":0,"min_amount":0,"max_amount":0,"created":0,"type":"SELL","status":"ONLINE","discount_rate":"0.9",
            "advertisement_type":"GIFT_CARD","exact_amounts":[50,100],"tags":["E_CODES"],"payment_providers":[
            {"key":"AMAZON","name":"Amazon","payment_type":"GIFT_CARD"}]}""", MyAdvertisementItemBean::class.java)
        val activity = Robolectric.buildActivity(AdShareActivity::class.java, AdShareActivity.createIntent(app, ad)).setup().get()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }

        // A seller's gift-card ad is titled from the buyer's side, as buying gift cards.
        assertEquals(app.getString(R.string.ad_share_giftcard_buy), activity.findViewById<TextView>(R.id.tv_title).text)
        // exact_amounts are joined by a slash instead of forming a min-max range.
        assertEquals("50/100 USD", activity.findViewById<TextView>(R.id.tv_volume).text)
        // The discount of 0.9 times 1500 gives 1350.00, printed with two decimals under the rate.
        assertEquals("0.9\n≈ 1350.00 NGN/USD", activity.findViewById<TextView>(R.id.tv_price).text)
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rv_payment_providers).adapter!!.itemCount)
    }

    @Test
    fun aGiftCardAdInACurrencyWithNoRateIsSharedWithItsDiscount() {
        AppTestEnv.awaitWork(app, "config")
        AdEndpoints.setUsdRate("NGN", "1500") // and none for GBP
        val ad = JsonUtils.mapper.readValue("""{"id":"ad11","country_code":"GB","crypto_currency":"USDT","currency":"GBP",
            "price":0,"min_amount":0,"max_amount":0,"created":0,"type":"SELL","status":"ONLINE","discount_rate":"0.9",
            "advertisement_type":"GIFT_CARD","exact_amounts":[50],"tags":["E_CODES"],"payment_providers":[
            {"key":"AMAZON","name":"Amazon","payment_type":"GIFT_CARD"}]}""", MyAdvertisementItemBean::class.java)
        val activity = Robolectric.buildActivity(AdShareActivity::class.java, AdShareActivity.createIntent(app, ad)).setup().get()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }

        assertEquals("50 GBP", activity.findViewById<TextView>(R.id.tv_volume).text)
        // Without a rate for GBP, only the discount line is checked; what follows it is left open.
        assertTrue(activity.findViewById<TextView>(R.id.tv_price).text.startsWith("0.9\n"))
    }
}
