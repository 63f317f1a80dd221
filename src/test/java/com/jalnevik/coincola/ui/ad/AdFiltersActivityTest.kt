/*
 * Drives the two ad filter screens through their result intents. AdFiltersActivity fills payment
 * and country from picker activities started for a result, which the test answers with
 * receiveResult. On apply it returns AdFilterData under EXTRA_FILTERS; started without filter data
 * it finishes at once. AdGiftCardFiltersActivity takes a currency and GiftAdFilterData, then
 * returns the edited or reset data the same way. Country names come from the lists PickerEndpoints
 * keeps under the OTC_GENERAL scene, which is cleared after every test.
 */
package com.jalnevik.coincola.ui.ad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.AdFilterData
import com.jalnevik.coincola.bean.otc.GiftAdFilterData
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.stub.server.PickerEndpoints
import com.jalnevik.coincola.ui.common.CountryChooseActivity
import com.jalnevik.coincola.ui.common.PaymentSingleChoiceActivity
import com.jalnevik.coincola.ui.common.layOut
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdFiltersActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** The scene's lists are the stand-in's, shared by the pickers' tests. */
    @After
    fun forgetTheScene() = PickerEndpoints.clear("OTC_GENERAL")

    @Test
    fun paymentAndCountryFiltersComeBackAsTheResult() {
        // Both countries are registered so the KE code carried by the filter can be resolved to
        // its name.
        PickerEndpoints.addCountry("OTC_GENERAL", "NG", "Nigeria", "234", true)
        PickerEndpoints.addCountry("OTC_GENERAL", "KE", "Kenya", "254", false)
        // A filter that carries only a country code shows the code until its name is looked up.
        val activity = Robolectric.buildActivity(AdFiltersActivity::class.java,
            AdFiltersActivity.createIntent(app, AdFilterData(null, CountryContainer("KE", "")))).setup().get()
        val country = activity.findViewById<TextView>(R.id.tv_country)
        // The name lookup is asynchronous, so the test polls instead of asserting at once.
        waitFor { country.text == "Kenya" }

        activity.findViewById<TextView>(R.id.tv_payment).performClick()
        // The payment row starts the picker for a result; the test answers it directly instead of
        // driving that screen.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PaymentSingleChoiceActivity::class.java.name, picker.component!!.className)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(
            PaymentSingleChoiceActivity.RESULT_PAYMENT_KEY, PaymentProvider("SEPA", "SEPA transfer", channel = "BANK_TRANSFER")))
        assertEquals("SEPA transfer", activity.findViewById<TextView>(R.id.tv_payment).text)

        // Worldwide (an empty code) clears the country.
        country.performClick()
        val countries = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CountryChooseActivity::class.java.name, countries.component!!.className)
        shadowOf(activity).receiveResult(countries, Activity.RESULT_OK,
            Intent().putExtra(CountryChooseActivity.EXTRA_COUNTRY, CountryContainer("", "Worldwide")))
        // An empty code shows the localized worldwide label, not the name carried in the result.
        assertEquals(app.getString(R.string.country_worldwide), country.text)

        activity.findViewById<TextView>(R.id.btn_apply).performClick()
        // Apply sets the result and finishes; the empty country code comes back as a null country.
        val result = shadowOf(activity).resultIntent.getParcelableExtra<AdFilterData>(AdFiltersActivity.EXTRA_FILTERS)!!
        assertEquals("SEPA", result.paymentProvider!!.code)
        assertNull(result.country)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutFiltersTheScreenClosesAtOnce() {
        val activity = Robolectric.buildActivity(AdFiltersActivity::class.java,
            Intent(app, AdFiltersActivity::class.java)).setup().get()
        // Started with no filter data, the activity finishes during setup.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun giftCardAmountAndTagComeBackAndResetClearsThem() {
        // The screen opens on an amount of 50 and the E_CODES tag.
        val intent = AdGiftCardFiltersActivity.createIntent(app, "USD", GiftAdFilterData("50", "E_CODES"))
        val activity = Robolectric.buildActivity(AdGiftCardFiltersActivity::class.java, intent).setup().get()
        assertEquals("USD", activity.findViewById<TextView>(R.id.tv_currency).text)
        val tags = activity.findViewById<RecyclerView>(R.id.rv_tags).apply { layOut() }
        fun cell(i: Int) = tags.findViewHolderForAdapterPosition(i)!!.itemView as TextView
        // Six tags in a fixed order; E_CODES sits at position 2, so only that cell starts
        // selected.
        assertEquals(6, tags.adapter!!.itemCount)
        assertEquals(listOf(false, false, true), (0..2).map { cell(it).isSelected })

        // Selection is single: choosing position 3 deselects position 2.
        cell(3).performClick()
        tags.layOut()
        assertEquals(listOf(false, false, false, true), (0..3).map { cell(it).isSelected })
        // The amount keeps two decimals at most.
        val amount = activity.findViewById<EditText>(R.id.et_amount_value)
        amount.setText("")
        "12.345".forEach { amount.append(it.toString()) }
        assertEquals("12.34", amount.text.toString())
        activity.findViewById<TextView>(R.id.btn_confirm).performClick()
        // The result is compared by equality, so both the trimmed amount and the new tag must
        // match.
        assertEquals(GiftAdFilterData("12.34", "RECEIPT_REQUIRED"), shadowOf(activity).resultIntent
            .getParcelableExtra<GiftAdFilterData>(AdGiftCardFiltersActivity.EXTRA_FILTERS))

        // A second instance built from the same intent checks reset apart from the edits above.
        val again = Robolectric.buildActivity(AdGiftCardFiltersActivity::class.java, intent).setup().get()
        again.findViewById<TextView>(R.id.btn_reset).performClick()
        val cleared = shadowOf(again).resultIntent.getParcelableExtra<GiftAdFilterData>(AdGiftCardFiltersActivity.EXTRA_FILTERS)!!
        // Reset returns a result with an empty or null amount and no tag.
        assertTrue(cleared.amount.isNullOrEmpty())
        assertNull(cleared.tag)
    }
}
