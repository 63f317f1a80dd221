/*
 * Checks PaymentMultipleChoiceActivity, which lists payment methods from PickerEndpoints by
 * channel tab and filters them with a search box. Ticked methods are kept as removable chips and
 * returned on confirm. The rows helper renders each row as section, name and mark separated by
 * bars, where the mark is * for a ticked method. A section name appears only on the first row of
 * its section, and a popular method is listed under Popular and again under All.
 */
package com.jalnevik.coincola.ui.ad

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.stub.server.PickerEndpoints
import com.jalnevik.coincola.ui.ad.publish.PaymentMultipleChoiceActivity
import com.jalnevik.coincola.ui.common.rows
import com.jalnevik.coincola.ui.common.tap
import com.jalnevik.coincola.ui.common.type
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentMultipleChoiceActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** The scene's lists are the stand-in's, shared by the pickers' tests. */
    @After
    fun forgetTheScene() = PickerEndpoints.clear("OTC_GENERAL")

    @Test
    fun severalMethodsArePickedAcrossTabsAndSearchAndComeBack() {
        // Clearing before seeding keeps lists left by an earlier test out of this one.
        PickerEndpoints.clear("OTC_GENERAL")
        PickerEndpoints.addPayment("OTC_GENERAL", "SEPA", "SEPA transfer", "BANK_TRANSFER", true)
        PickerEndpoints.addPayment("OTC_GENERAL", "SWIFT", "SWIFT transfer", "BANK_TRANSFER", false)
        PickerEndpoints.addPayment("OTC_GENERAL", "PAYPAL", "PayPal", "ONLINE_WALLET", false)
        // SWIFT starts ticked, so its row carries the mark before any tap.
        val chosen = arrayListOf(PaymentProvider("SWIFT", "SWIFT transfer", channel = "BANK_TRANSFER"))
        val activity = Robolectric.buildActivity(PaymentMultipleChoiceActivity::class.java,
            PaymentMultipleChoiceActivity.createIntent(app, chosen)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val chips = activity.findViewById<ViewGroup>(R.id.fl_selected)
        waitFor { list.adapter!!.itemCount == 3 }
        // SEPA is popular, so it appears twice on the bank-transfer tab.
        assertEquals(listOf("Popular|SEPA transfer|", "All|SEPA transfer|", "|SWIFT transfer|*"), list.rows())

        activity.findViewById<View>(R.id.tv_online_wallet).performClick()
        // The online-wallet tab holds the one wallet method, and tapping it ticks it.
        list.tap(0)
        val search = activity.findViewById<EditText>(R.id.et_search)
        search.type("sepa")
        // Search matches across channels and drops the section names.
        assertEquals(listOf("|SEPA transfer|"), list.rows())
        list.tap(0)
        search.type("")
        // Clearing the search returns to the online-wallet tab with its method ticked.
        assertEquals(listOf("All|PayPal|*"), list.rows())
        // There are three chips, with the preselected SWIFT first.
        assertEquals(3, chips.childCount)

        // A chip's remove button unticks its method everywhere.
        chips.getChildAt(0).findViewById<View>(R.id.iv_remove).performClick()
        activity.findViewById<View>(R.id.tv_bank_transfer).performClick()
        // Ticking SEPA marked both of its rows, and removing the first chip unticked SWIFT.
        assertEquals(listOf("Popular|SEPA transfer|*", "All|SEPA transfer|*", "|SWIFT transfer|"), list.rows())

        activity.findViewById<TextView>(R.id.btn_confirm).performClick()
        val result = shadowOf(activity).resultIntent
            .getParcelableArrayListExtra<PaymentProvider>(PaymentMultipleChoiceActivity.RESULT_SELECTED_PAYMENTS)!!
        // The result is compared as a set, so its order is not checked.
        assertEquals(setOf("PAYPAL", "SEPA"), result.map { it.code }.toSet())
    }
}
