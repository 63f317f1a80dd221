/*
 * Tests the gift-card payment picker, which reads the OTC_GIFT_CARD scene and lists only GIFT_CARD
 * providers, headed by an "All gift cards" row. open passes the preselected code and waits for
 * more than one row. Picking the lead row returns no provider, while a search result returns its
 * PaymentProvider.
 */
package com.jalnevik.coincola.ui.common

import android.app.Activity
import android.content.Context
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.stub.server.PickerEndpoints
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GiftPaymentSingleChooseActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun open(selected: String?): Pair<GiftPaymentSingleChooseActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(GiftPaymentSingleChooseActivity::class.java,
            GiftPaymentSingleChooseActivity.createIntent(app, selected, null)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_payment)
        waitFor { list.adapter!!.itemCount > 1 }
        return activity to list
    }

    @Test
    fun giftCardsOnlyWithAllFirstAndSearch() {
        // iTunes is popular, so it appears under "Popular" and again as the first row of "All".
        PickerEndpoints.addPayment("OTC_GIFT_CARD", "ITUNES", "iTunes", "GIFT_CARD", true)
        PickerEndpoints.addPayment("OTC_GIFT_CARD", "AMAZON", "Amazon", "GIFT_CARD", false)
        // Alipay is an online wallet, so it never shows in this list.
        PickerEndpoints.addPayment("OTC_GIFT_CARD", "ALIPAY", "Alipay", "ONLINE_WALLET", false)
        // With no preselection, the "All gift cards" row is the one marked.
        val (activity, list) = open(null)
        // A list cached for the scene (the publish wizard's pick) shows first; the server's then replaces it.
        waitFor { list.rows() == listOf("|All gift cards|*", "Popular|iTunes|", "All|iTunes|", "|Amazon|") }
        // The lead row returns RESULT_OK without any provider extra.
        list.tap(0)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertFalse(shadowOf(activity).resultIntent.hasExtra(GiftPaymentSingleChooseActivity.RESULT_PAYMENT_KEY))

        // Preselecting AMAZON marks its row.
        val (other, otherList) = open("AMAZON")
        // "ama" matches only Amazon, and the mark stays on it in the results.
        other.findViewById<EditText>(R.id.et_search).type("ama")
        assertEquals(listOf("|Amazon|*"), otherList.rows())
        otherList.tap(0)
        assertEquals("AMAZON", shadowOf(other).resultIntent
            .getParcelableExtra<PaymentProvider>(GiftPaymentSingleChooseActivity.RESULT_PAYMENT_KEY)!!.code)
    }
}
