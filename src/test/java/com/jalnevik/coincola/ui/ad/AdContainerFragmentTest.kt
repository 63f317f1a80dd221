/*
 * Opens the OTC page of MainActivity through a forwarded intent and reads the ad rows it shows.
 * otcTab waits for the "config" work and sets up MainActivity. It then delivers the page index and
 * test extras through newIntent, runs the main looper, and returns the single AdContainerFragment.
 * rows finds a child page by tag, lays out its RecyclerView and reads one TextView per visible
 * row. Ads are seeded through AdEndpoints before the tab opens, and list contents are compared in
 * displayed order.
 */
package com.jalnevik.coincola.ui.ad

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.GiftCardPageArguments
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.AdEndpoints
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.account.login.RenameActivity
import com.jalnevik.coincola.utils.AdPublishNavigator
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The OTC tab (MainActivity page 2): fiat ads by side and fiat, the gift-card page, and the
 * filters a forwarded intent sets.
 */
@RunWith(RobolectricTestRunner::class)
class AdContainerFragmentTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun otcTab(extras: Intent.() -> Unit): AdContainerFragment {
        // Waits for the "config" work before the activity starts, so the tab opens with its
        // configuration loaded.
        AppTestEnv.awaitWork(app, "config")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The extras arrive through newIntent after setup, as a forwarded intent would, not
        // through the launch intent.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("page_index", 2).apply(extras))
        // Runs the main looper so the intent is handled and the page fragment is attached before
        // the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails if there is no AdContainerFragment, or more than one.
        return controller.get().supportFragmentManager.fragments.filterIsInstance<AdContainerFragment>().single()
    }

    private fun AdContainerFragment.rows(tag: String, list: Int, text: Int = R.id.tv_price): List<String> {
        // Child pages are tagged by ad type, for example "GENERAL" or "GIFT_CARD".
        val rv = childFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<RecyclerView>(list)
        // Without an explicit measure and layout into a 1000 by 2000 frame, the RecyclerView has
        // no laid-out children under Robolectric and childCount is zero.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        // mapNotNull skips rows that lack the requested view.
        return (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(text)?.text?.toString() }
    }

    @Test
    fun fiatAdsAreListedBySideAndFiatCheapestFirst() {
        AdEndpoints.addAd("GENERAL", "lt1", "u71", "SELL", "LTC", "USD", "70", "10", "500", "BANK")
        val leeToken = AccountEndpoints.signUp("Lee", "lee@example.com", "secret1")
        val lee = AccountEndpoints.id(leeToken)
        AdEndpoints.addAd("GENERAL", "lt2", lee, "SELL", "LTC", "USD", "68", "10", "500", "WISE")
        AdEndpoints.addAd("GENERAL", "lt3", "u72", "BUY", "LTC", "USD", "66", "10", "500", "WISE")
        AdEndpoints.addAd("GENERAL", "lt4", "u73", "SELL", "LTC", "NGN", "99000", "10000", "500000", "OPAY")
        val tab = otcTab { putExtra("ad_payment_type", "GENERAL"); putExtra("crypto_currency", "LTC"); putExtra("currency", "USD") }
        // Only the SELL ads in LTC for USD qualify: lt2 at 68 and lt1 at 70, cheapest first. lt3
        // is a BUY ad and lt4 is priced in NGN.
        waitFor { tab.rows("GENERAL", R.id.rv_ad_list) == listOf("68 USD", "70 USD") }
        // The advertiser shows by the account's name.
        assertEquals("Lee", tab.rows("GENERAL", R.id.rv_ad_list, R.id.tv_advertiser).first())

        // "Sell" browses the BUY ads.
        tab.childFragmentManager.findFragmentByTag("GENERAL")!!.requireView().findViewById<TextView>(R.id.rb_sell).performClick()
        // The only BUY ad in LTC for USD is lt3, at 66.
        waitFor { tab.rows("GENERAL", R.id.rv_ad_list) == listOf("66 USD") }

        // Lee renames on the profile page; back on "Buy", the ad shows the new name.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", leeToken).commit()
        val rename = Robolectric.buildActivity(RenameActivity::class.java, Intent(app, RenameActivity::class.java)).setup().get()
        rename.findViewById<EditText>(R.id.name_input).setText("Leon")
        // Runs the main looper before submitting, so pending work on the typed name runs first.
        shadowOf(Looper.getMainLooper()).idle()
        rename.findViewById<View>(R.id.submit_button).performClick()
        waitFor { AccountEndpoints.nickname(leeToken) == "Leon" }
        tab.childFragmentManager.findFragmentByTag("GENERAL")!!.requireView().findViewById<TextView>(R.id.rb_buy).performClick()
        // Switching back reloads the list, which now shows the server's new nickname.
        waitFor { tab.rows("GENERAL", R.id.rv_ad_list, R.id.tv_advertiser).firstOrNull() == "Leon" }
    }

    @Test
    fun aForwardedIntentSetsTheFiltersAndTheSide() {
        AdEndpoints.addAd("GENERAL", "dl1", "u81", "BUY", "DOGE", "NGN", "150", "1000", "9000", "OPAY")
        AdEndpoints.addAd("GENERAL", "dl2", "u82", "BUY", "DOGE", "NGN", "140", "100", "500", "OPAY")
        val tab = otcTab {
            putExtra("ad_payment_type", "GENERAL"); putExtra("crypto_currency", "DOGE"); putExtra("currency", "NGN")
            putExtra("ad_type", "BUY"); putExtra("ad_quantity", "20")
        }
        // 20 DOGE at 150 is 3000 NGN: only the first ad's limits take it; the side follows the intent.
        waitFor { tab.rows("GENERAL", R.id.rv_ad_list) == listOf("150 NGN") }
        val page = tab.childFragmentManager.findFragmentByTag("GENERAL")!!.requireView()
        // The intent's "BUY" ad type selects the sell button, since selling means browsing BUY
        // ads.
        assertEquals(R.id.rb_sell, page.findViewById<android.widget.RadioGroup>(R.id.trade_type_group).checkedRadioButtonId)
    }

    @Test
    fun theGiftCardPageListsGiftCardAdsWithTheirNairaPrice() {
        // 1500 NGN per USD, so 0.9 USD is 0.9 × 1500 = 1350.00 NGN.
        AdEndpoints.setUsdRate("NGN", "1500")
        // addAd returns the ad's mutable map, so fields such as tags can be set on the stored ad.
        AdEndpoints.addAd("GIFT_CARD", "gc1", "u91", "SELL", "XRP", "USD", "0.9", "10", "500", "AMAZON")["tags"] = listOf("E_CODES")
        AdEndpoints.addAd("GIFT_CARD", "gc2", "u92", "SELL", "XRP", "USD", "0.8", "10", "500", "STEAM")
        val tab = otcTab {
            putExtra("ad_payment_type", "GIFT_CARD")
            putExtra("gift_card_args", GiftCardPageArguments(crypto_currency = "XRP", currency = "USD", tag = "E_CODES"))
        }
        // Only gc1 has the E_CODES tag; gc2 is left out by the tag filter.
        waitFor { tab.rows("GIFT_CARD", R.id.recycler_view) == listOf("0.9 USD") }
        val row = tab.childFragmentManager.findFragmentByTag("GIFT_CARD")!!.requireView()
            .findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0)
        assertEquals("≈ 1350.00 NGN", row.findViewById<TextView>(R.id.tv_price_ngn).text.toString())
        // Its tag by the name the publish screen's tag list gives it.
        waitFor { tab.rows("GIFT_CARD", R.id.recycler_view, R.id.tv_payments).single().startsWith("E-codes · ") }

        // A dearer ad goes online and the publish screen tells the lists, as it does once the user's ad is published: both show.
        AdEndpoints.addAd("GIFT_CARD", "gc3", "u93", "SELL", "XRP", "USD", "0.95", "10", "500", "STEAM")["tags"] = listOf("E_CODES")
        AdPublishNavigator.navigate(app, false, "SELL", "XRP")
        // The refreshed list holds both tagged ads, cheapest first.
        waitFor { tab.rows("GIFT_CARD", R.id.recycler_view) == listOf("0.9 USD", "0.95 USD") }
    }
}
