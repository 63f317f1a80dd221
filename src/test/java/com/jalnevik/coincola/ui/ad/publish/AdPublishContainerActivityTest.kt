package com.jalnevik.coincola.ui.ad.publish

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AdEndpoints
import com.jalnevik.coincola.stub.server.OrderListEndpoints
import com.jalnevik.coincola.ui.ad.publish.vm.GeneralPublishViewModel
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The publish wizard as the ad lists open it (createIntent with the list's side, coin and fiat).
 * Needs the join (the steps open LoginRegisterContainer / WalletOperatorActivity) and the gift-card
 * steps in the build; the manifest entry for AdPublishContainerActivity and an injector for it.
 */
@RunWith(RobolectricTestRunner::class)
class AdPublishContainerActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun signIn() {
        OrderListEndpoints.signIn("tok-pub", "u-pub")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().clear()
            .putString("token", "tok-pub").putString("user_id", "u-pub").putBoolean("has_payment_password", true).commit()
        AdEndpoints.setCoinPrice("PUBC", "100")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    /** Opens the wizard and walks to the price step with a country and two payment methods chosen. */
    private fun toPriceStep(): AdPublishContainerActivity {
        val activity = Robolectric.buildActivity(AdPublishContainerActivity::class.java,
            AdPublishContainerActivity.createIntent(app, "GENERAL", "SELL", "PUBC", "USD")).setup().get()
        activity.findViewById<View>(R.id.btn_general).performClick()
        idle()
        ViewModelProvider(activity)[GeneralPublishViewModel::class.java].apply {
            setCountry(CountryContainer("NG", "Nigeria"))
            setPayments(listOf(PaymentProvider("BANK", "Bank", channel = "BANK"), PaymentProvider("CASH", "Cash", channel = "CASH")))
        }
        idle()
        activity.findViewById<View>(R.id.btn_next).also { assert(it.isEnabled) }.performClick()
        idle()
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        return activity
    }

    private fun AdPublishContainerActivity.type(id: Int, text: String) {
        page().findViewById<EditText>(id).setText(text)
        idle()
    }

    private fun AdPublishContainerActivity.page() = supportFragmentManager.fragments.last { it.isResumed && it !is androidx.fragment.app.DialogFragment }.requireView()

    @Test
    fun aGeneralAdPublishedStepByStepGoesOnlineAtTheMarketPricePlusItsMarginAndShowsInTheList() {
        val activity = toPriceStep()
        waitFor { activity.page().findViewById<TextView>(R.id.tv_price).text.startsWith("100") }
        activity.type(R.id.et_margin, "5")
        activity.type(R.id.et_min_amount, "100")
        activity.type(R.id.et_max_amount, "1000")
        activity.page().findViewById<View>(R.id.btn_next).also { assert(it.isEnabled) }.performClick()
        idle()
        activity.type(R.id.et_ad_message, "Fast pay")
        activity.page().findViewById<View>(R.id.btn_publish).performClick()
        waitFor { idle(); activity.isFinishing }

        val ads = runBlocking {
            RetrofitClient.instance.advertiseApi.getAdListV3("USD", "PUBC", "SELL", 20, 0, "ASC", null, null, null, null)!!.data!!
        }.advertisements.filter { it.advertiser?.id == "u-pub" }
        assertEquals(1, ads.size)
        assertEquals("105.00", AdEndpoints.ad(ads[0].id)["price"].toString())
        assertEquals("Fast pay", AdEndpoints.ad(ads[0].id)["message"])
    }

    @Test
    fun aMaxAmountNotAboveTheMinOrALimitPriceOutsideTheBandKeepsNextOff() {
        val activity = toPriceStep()
        waitFor { activity.page().findViewById<TextView>(R.id.tv_price).text.startsWith("100") }
        activity.type(R.id.et_margin, "5")
        activity.type(R.id.et_min_amount, "500")
        activity.type(R.id.et_max_amount, "200")
        assertEquals(View.VISIBLE, activity.page().findViewById<View>(R.id.tv_max_amount_error).visibility)
        assertFalse(activity.page().findViewById<View>(R.id.btn_next).isEnabled)

        activity.type(R.id.et_max_amount, "1000")
        activity.type(R.id.et_max_min_price, "30")
        assertEquals("The lowest price must be from 50.00 to 200.00 USD",
            activity.page().findViewById<TextView>(R.id.tv_max_min_price_error).text.toString())
        assertFalse(activity.page().findViewById<View>(R.id.btn_next).isEnabled)
    }
}
