/*
 * Tests the payment-channel picker with channels of two types registered for OTC_GENERAL and SWIFT
 * preselected. The type buttons filter the list, a search covers every type and hides the type
 * buttons, and clearing the search brings back the type that was chosen before. Tapping a row
 * returns its PaymentProvider.
 */
package com.jalnevik.coincola.ui.common

import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.stub.server.PickerEndpoints
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentSingleChoiceActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun channelsTabsSearchAcrossThemAndPick() {
        // SEPA is popular, so it appears under "Popular" and again under "All".
        PickerEndpoints.addPayment("OTC_GENERAL", "SEPA", "SEPA transfer", "BANK_TRANSFER", true)
        PickerEndpoints.addPayment("OTC_GENERAL", "SWIFT", "SWIFT transfer", "BANK_TRANSFER", false)
        PickerEndpoints.addPayment("OTC_GENERAL", "PAYPAL", "PayPal", "ONLINE_WALLET", false)
        val activity = Robolectric.buildActivity(PaymentSingleChoiceActivity::class.java,
            PaymentSingleChoiceActivity.createIntent(app, "OTC_GENERAL", "SWIFT", null)).setup().get()
        // The list opens on bank transfers, with SWIFT marked as the preselection.
        val list = activity.findViewById<RecyclerView>(R.id.rv_payments)
        // A list cached for the scene shows first; the server's then replaces it.
        waitFor { list.rows() == listOf("Popular|SEPA transfer|", "All|SEPA transfer|", "|SWIFT transfer|*") }

        // The online-wallet button leaves only PayPal.
        activity.findViewById<View>(R.id.btn_online_wallet).performClick()
        assertEquals(listOf("All|PayPal|"), list.rows())

        val search = activity.findViewById<EditText>(R.id.et_search)
        search.type("TRANSFER")
        // The type buttons are hidden while a search is active.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.la_payment_type).visibility)
        // The search finds both bank transfers from the wallet tab, and SWIFT keeps its mark.
        assertEquals(listOf("|SEPA transfer|", "|SWIFT transfer|*"), list.rows())
        // Clearing the search returns to the wallet tab rather than the first one.
        search.type("")
        assertEquals(listOf("All|PayPal|"), list.rows())

        // Row 0 is PayPal, which is the code that comes back.
        list.tap(0)
        assertEquals("PAYPAL", shadowOf(activity).resultIntent
            .getParcelableExtra<PaymentProvider>(PaymentSingleChoiceActivity.RESULT_PAYMENT_KEY)!!.code)
    }
}
