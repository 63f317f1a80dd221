package com.jalnevik.coincola.ui.ad

import android.content.Context
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.BaseAdvertisement
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.stub.server.AdEndpoints
import com.jalnevik.coincola.stub.server.OrderListEndpoints
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.ui.message.OrderDetailActivity
import com.jalnevik.coincola.view.toast.ToastDialog
import com.jalnevik.coincola.waitFor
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
 * The ad detail screen, opened as the list pages open it: the ad loaded from the stand-in, and the
 * order that the trade-create view submits. Needs the main cycle (AdDetailActivity opens
 * OrderDetailActivity; di/AdListModule in AppComponent injects it).
 */
@RunWith(RobolectricTestRunner::class)
class AdDetailActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun signIn() {
        AppTestEnv.awaitWork(app, "config")
        OrderListEndpoints.signIn("tok-d1", "d1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("token", "tok-d1").putString("user_id", "d1").commit()
    }

    private fun open(id: String): AdDetailActivity {
        val ad = JsonUtils.mapper.readValue("""{"id":"$id","crypto_currency":"USDT","currency":"NGN","price":1500,
            "min_amount":1000,"max_amount":50000,"payment_providers":[]}""", BaseAdvertisement::class.java)
        val activity = Robolectric.buildActivity(AdDetailActivity::class.java, AdDetailActivity.createIntent(app, ad, "BUY")).setup().get()
        waitFor { shadowOf(android.os.Looper.getMainLooper()).idle(); activity.adDetailBean != null }
        return activity
    }

    @Test
    fun anOrderOnTheAdOpensTheOrderScreen() {
        AdEndpoints.addAd("GENERAL", "dt1", "u91", "SELL", "USDT", "NGN", "1500", "1000", "50000", "OPAY")
        val activity = open("dt1")
        assertEquals(app.getString(R.string.ad_list_limit, "1000", "50000", "NGN"),
            activity.findViewById<TextView>(R.id.tv_limit).text.toString())

        activity.submit(3000.0, 2.0, null)
        waitFor { shadowOf(android.os.Looper.getMainLooper()).idle(); shadowOf(activity).nextStartedActivity?.also {
            assertEquals(OrderDetailActivity::class.java.name, it.component!!.className)
            val trade = it.getParcelableExtra<AdvertiseTradeBean>("trade")!!
            assertEquals("USDT", trade.crypto_currency)
        } != null }
    }

    @Test
    fun anAmountOutsideTheLimitsIsRefusedAndNoOrderOpens() {
        AdEndpoints.addAd("GENERAL", "dt2", "u92", "SELL", "USDT", "NGN", "1500", "1000", "50000", "OPAY")
        val activity = open("dt2")
        activity.submit(60000.0, 40.0, null)
        waitFor { shadowOf(android.os.Looper.getMainLooper()).idle(); ShadowDialog.getShownDialogs().any { it is ToastDialog } }
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
