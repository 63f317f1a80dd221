/*
 * Tests the currency picker, always opened with showAll, against currencies that each test
 * registers for a scene on the stub server. open waits until the list has rows or an error toast
 * has shown, so a load the server refuses does not stall the wait. toasts collects the text of
 * every ToastDialog shown so far, and picked reads the code of the returned currency. The second
 * test checks that a loaded list is kept per scene and language and used when the server later
 * refuses.
 */
package com.jalnevik.coincola.ui.common

import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.view.toast.CustomToast
import com.jalnevik.coincola.bean.otc.advertise.CurrencyBean
import com.jalnevik.coincola.stub.server.PickerEndpoints
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.view.toast.ToastDialog
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CurrencyChooseActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun open(scene: String): Pair<CurrencyChooseActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(CurrencyChooseActivity::class.java,
            CurrencyChooseActivity.createIntent(app, scene, showAll = true)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.currency_list)
        // The toast branch is what lets open return when the load fails.
        waitFor { list.adapter!!.itemCount > 0 || toasts().isNotEmpty() }
        return activity to list
    }

    /**
     * This reads every dialog shown, not just the latest, so toasts left over from earlier tests
     * have to be cleared first.
     */
    private fun toasts() = ShadowDialog.getShownDialogs().filterIsInstance<ToastDialog>()
        .map { it.findViewById<TextView>(R.id.tv_message).text.toString() }

    private fun picked(activity: Activity) =
        shadowOf(activity).resultIntent.getParcelableExtra<CurrencyBean>(CurrencyChooseActivity.EXTRA_CURRENCY)!!.code

    @Test
    fun aPopularButtonOrASearchResultGoesBackToTheCaller() {
        // USD is popular, so it becomes the first button in the popular row.
        PickerEndpoints.addCurrency("OTC_GENERAL", "USD", "US Dollar", true)
        PickerEndpoints.addCurrency("OTC_GENERAL", "CNY", "Chinese Yuan", false)
        val (activity, list) = open("OTC_GENERAL")
        // The popular row, "All", then every currency.
        assertEquals(4, list.adapter!!.itemCount)
        // A layout pass binds the popular row, which is what creates its FlexboxLayout buttons.
        list.layOut()
        val popular = activity.findViewById<com.google.android.flexbox.FlexboxLayout>(R.id.fl_popular)
        // The popular buttons show the currency code.
        assertEquals("USD", (popular.getChildAt(0) as TextView).text)
        popular.getChildAt(0).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("USD", picked(activity))

        // A fresh picker is opened because the first one finished with its result.
        val (other, _) = open("OTC_GENERAL")
        // Lower-case "yuan" matches the name; a search row shows the code as its name and the full
        // name as its detail.
        other.findViewById<EditText>(R.id.et_search).type("yuan")
        val results = other.findViewById<RecyclerView>(R.id.search_currency_list)
        // No wait is needed here because type already idles past the debounce.
        assertEquals(listOf("|CNY|Chinese Yuan"), results.rows())
        results.tap(0)
        assertEquals("CNY", picked(other))
    }

    @Test
    fun theListIsKeptPerSceneAndLanguageForWhenTheServerRefuses() {
        CustomToast.cancelAll() // a toast an earlier test queued would end the first wait before the list loads
        PickerEndpoints.addCurrency("WALLET", "EUR", "Euro", false)
        // This first successful load is what stores the WALLET list.
        open("WALLET")
        // With the currency removed, the server refuses WALLET from now on.
        PickerEndpoints.clear("WALLET")

        val (_, cached) = open("WALLET")
        // Three rows: the popular row, "All" and the cached Euro.
        assertEquals(3, cached.adapter!!.itemCount)

        // Nothing is cached under the new language, so the refusal shows as a toast with an empty
        // list.
        LocaleUtils.saveLanguage(app, "hk")
        CustomToast.cancelAll() // what an earlier test left in the shared toast queue
        val (_, none) = open("WALLET")
        assertEquals(0, none.adapter!!.itemCount)
        assertEquals(listOf("No fiat_currencies for scene WALLET"), toasts())
    }
}
