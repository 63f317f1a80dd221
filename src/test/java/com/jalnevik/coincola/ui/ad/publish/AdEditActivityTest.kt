/*
 * Drives AdEditActivity under Robolectric against the stub server. Each test seeds an ad owned by
 * the signed-in user through AdEndpoints, fetches its detail through the app's Retrofit client and
 * starts the activity with that detail. It then types into the screen and reads back what the stub
 * server stored. signIn must run first: it writes the session the Retrofit calls use and the ad
 * owner id, and it sets the EDC price that offers and gift-card prices are computed from. Between
 * UI steps, idle() advances the main looper so posted validation and network callbacks run before
 * the next assertion.
 */
package com.jalnevik.coincola.ui.ad.publish

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.AdEndpoints
import com.jalnevik.coincola.ui.common.layOut
import com.jalnevik.coincola.view.TitleView
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal
import java.time.Duration

/**
 * Editing one of the user's own ads, opened as the OTC list opens it (the ad's detail fetched,
 * then newIntent). Each test edits an ad of its own.
 */
@RunWith(RobolectricTestRunner::class)
class AdEditActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Id of the account signIn creates; generalAd and the gift-card tests make it the owner, so
     * the ads being edited are the user's own.
     */
    private lateinit var me: String

    @Before
    fun signIn() {
        // Blocks until the work tagged config has finished, so each test starts after it rather
        // than alongside it.
        AppTestEnv.awaitWork(app, "config")
        val token = AccountEndpoints.signUp("edda", "edda@example.com", "secret1")
        me = AccountEndpoints.id(token)
        // clear() drops any session an earlier test left before this test's token, user id and
        // payment-password flag go in; commit() writes synchronously, so the activity sees them
        // when it is created.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().clear()
            .putString("token", token).putString("user_id", me).putBoolean("has_payment_password", true).commit()
        // Base EDC market price of 100; a test that needs another price sets it again after this.
        AdEndpoints.setCoinPrice("EDC", "100")
    }

    /**
     * Runs the main-looper tasks that fall due within the next 400 ms of Robolectric's clock,
     * including delayed ones; it is called after each input.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    /**
     * The detail comes from the stub server through the app's own API, runBlocking bridges the
     * suspend call, and the !! make a missing body fail the test at once. setup() takes the
     * activity through create, start and resume, and idle() then lets its first loads finish.
     */
    private fun open(id: String): AdEditActivity {
        val ad = runBlocking { RetrofitClient.instance.advertisePublishApi.getAdvertisement(id) }!!.data!!.advertisement
        return Robolectric.buildActivity(AdEditActivity::class.java, AdEditActivity.newIntent(app, ad, "ad_list")).setup().get()
            .also { idle() }
    }

    /**
     * Seeds a GENERAL SELL ad of EDC for USD under the given id; the extra fields are put on the
     * map AdEndpoints returns, so the editor loads them with the ad.
     */
    private fun generalAd(id: String) =
        AdEndpoints.addAd("GENERAL", id, me, "SELL", "EDC", "USD", "105", "100", "1000", "BANK").apply {
            put("margin", BigDecimal("5")); put("country_code", "NG"); put("message", "Pay fast")
        }

    /**
     * Types the limits one at a time and idles after each, so whatever the first edit posts has
     * run before the second lands.
     */
    private fun AdEditActivity.amounts(min: String, max: String) {
        val limits = findViewById<View>(R.id.la_general_amount_limit)
        limits.findViewById<EditText>(R.id.et_min_amount).setText(min)
        idle()
        limits.findViewById<EditText>(R.id.et_max_amount).setText(max)
        idle()
    }

    @Test
    fun aNewAmountRangeIsSavedOnTheAd() {
        generalAd("edit1")
        AdEndpoints.setCoinPrice("EDC", "90.2")
        val activity = open("edit1")
        assertEquals("Traders Buy EDC with this ad", activity.findViewById<TextView>(R.id.tv_ad_type_desc).text.toString())
        // The ad is online, so the status button offers to take it down.
        assertEquals(app.getString(R.string.advertiser_manage_down), activity.findViewById<TextView>(R.id.btn_status).text.toString())
        activity.amounts("200", "2000")
        // This assert is Kotlin's and is checked only when JVM assertions are on; the click is
        // what submits.
        activity.findViewById<View>(R.id.btn_submit).also { assert(it.isEnabled) }.performClick()
        // Saving is asynchronous, so the test polls the stub server until the new minimum arrives
        // before it checks the other fields.
        waitFor { AdEndpoints.ad("edit1")["min_amount"] == BigDecimal("200") }
        assertEquals(BigDecimal("2000"), AdEndpoints.ad("edit1")["max_amount"])
        // BigDecimal equality counts scale, so this checks that the margin comes back as 5.0, not
        // as the 5 the ad was seeded with.
        assertEquals(BigDecimal("5.0"), AdEndpoints.ad("edit1")["margin"])
        // The offer shown (90.2 × 1.05 is 94.71 exactly, 94.71000000000001 in doubles) is the price saved.
        assertEquals("94.71 USD", activity.findViewById<View>(R.id.la_payment_general).findViewById<TextView>(R.id.tv_your_offer).text.toString())
        assertEquals(BigDecimal("94.71"), AdEndpoints.ad("edit1")["price"])
    }

    @Test
    fun theTitleBarsRulesLinkOpensTheRulesWithTheServersThresholds() {
        AdEndpoints.setThreshold("EDC", "BUY", "40")
        AdEndpoints.setThreshold("EDC", "SELL", "80")
        generalAd("edit5")
        val activity = open("edit5")
        // Returns the rules dialog's view, or null while no fragment has that tag or the fragment
        // has no view yet.
        fun rules(): View? = activity.supportFragmentManager.findFragmentByTag("AdPublishExplainDialog")?.view
        // The edit screen never shows the rules by itself.
        assertNull(rules())
        val link = activity.findViewById<TitleView>(R.id.title_bar).titleRightText
        assertTrue(link.isShown)
        assertEquals("Rules", link.text.toString())
        link.performClick()
        // Idles inside the poll because the dialog is committed asynchronously after the click.
        waitFor { idle(); rules() != null }
        // layOut makes the RecyclerView create its rows so they can be searched; one row must read
        // EDC, 40 and 80, the thresholds set above.
        val rows = rules()!!.findViewById<RecyclerView>(R.id.rv_thresholds).apply { layOut() }
        assertTrue(rows.children.any { row ->
            listOf(R.id.tv_coin, R.id.tv_buy, R.id.tv_sell).map { row.findViewById<TextView>(it).text.toString() } == listOf("EDC", "40", "80")
        })
    }

    @Test
    fun aMinAboveTheMaxShowsTheErrorAndCannotBeSaved() {
        generalAd("edit2")
        val activity = open("edit2")
        // A minimum of 500 above a maximum of 300 is the invalid pair.
        activity.amounts("500", "300")
        val limits = activity.findViewById<View>(R.id.la_general_amount_limit)
        assertEquals(View.VISIBLE, limits.findViewById<View>(R.id.tv_max_amount_error).visibility)
        assertFalse(activity.findViewById<View>(R.id.btn_submit).isEnabled)
    }

    @Test
    fun aGiftCardBuyAdTakesTheGiftCardPaymentWindow() {
        AdEndpoints.addAd("GIFT_CARD", "edit3", me, "BUY", "EDC", "USD", "90", "100", "1000", "ITUNES")
        val activity = open("edit3")
        // The platform's gift-card deadlines for USD, the app's default fiat, are 30 and 60 minutes (its general ones 15 and 30).
        assertEquals("30 to 60 minutes", activity.findViewById<EditText>(R.id.et_payment_time_limit).hint.toString())
    }

    @Test
    fun aGiftCardAdTakesANewRateAndFixedAmounts() {
        AdEndpoints.addAd("GIFT_CARD", "edit4", me, "SELL", "EDC", "USD", "70", "100", "1000", "ITUNES").apply {
            put("discount_rate", "0.7"); put("tags", listOf("E_CODES")); put("message", "Codes only")
        }
        val activity = open("edit4")
        val card = activity.findViewById<View>(R.id.la_payment_gift_card)
        val submit = activity.findViewById<View>(R.id.btn_submit)
        // Above a SELL ad's top rate (0.8): the error shows and the ad cannot be saved.
        card.findViewById<EditText>(R.id.et_rate).setText("0.9")
        idle()
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.tv_rate_error).visibility)
        assertFalse(submit.isEnabled)
        // Back inside the range; then the amount tab at index 1 is picked so that
        // btn_exact_amounts opens ChooseExactDialog.
        card.findViewById<EditText>(R.id.et_rate).setText("0.75")
        val limits = activity.findViewById<View>(R.id.la_gift_card_amount_limit)
        limits.findViewById<TabLayout>(R.id.tab_limit).getTabAt(1)!!.select()
        limits.findViewById<View>(R.id.btn_exact_amounts).performClick()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("ChooseExactDialog") as DialogFragment
        val amounts = dialog.requireView().findViewById<RecyclerView>(R.id.rv_amounts).apply { layOut() }
        // Clicks the rows at adapter positions 1 and 3; the final assertions show they are saved
        // as 25 and 100.
        listOf(1, 3).forEach { amounts.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        dialog.requireView().findViewById<View>(R.id.btn_confirm).performClick()
        idle()
        // The tags' and the amounts' buttons edit what the ad has.
        assertEquals(listOf("Edit", "Edit"), listOf(card.findViewById<TextView>(R.id.btn_tags),
            limits.findViewById<TextView>(R.id.btn_exact_amounts)).map { it.text.toString() })
        submit.also { assert(it.isEnabled) }.performClick()
        // discount_rate is stored as a string, so the poll compares it with the string 0.75.
        waitFor { AdEndpoints.ad("edit4")["discount_rate"] == "0.75" }
        val ad = AdEndpoints.ad("edit4")
        assertEquals(listOf(25, 100), ad["exact_amounts"])
        // The price is the EDC price of 100 from signIn times the new rate: 100 × 0.75 = 75.00.
        assertEquals(BigDecimal("75.00"), ad["price"])
        assertEquals(listOf("E_CODES"), ad["tags"])
    }
}
