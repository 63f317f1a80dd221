/*
 * Drives the area-code picker under Robolectric against countries that each test first registers
 * for a scene on the stub server. It then reads the list, the search results and the returned
 * intent through the shared picker helpers type, rows, tap and scrollUpTo. The country list fills
 * asynchronously, so every test waits with waitFor for the adapter's row count before asserting.
 */
package com.jalnevik.coincola.ui.common

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.stub.server.PickerEndpoints
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AreaCodeChooseActivityTest {

    /**
     * Application context that each createIntent call here needs.
     */
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun countriesComeByLetterAndTheOneFoundByAreaCodeGoesBackToTheCaller() {
        // Singapore is the only popular country, so it heads the list under "Popular" and also
        // appears under its own letter.
        PickerEndpoints.addCountry("RETRIEVING_PASSWORD", "SG", "Singapore", "65", true)
        PickerEndpoints.addCountry("RETRIEVING_PASSWORD", "CN", "中国", "86", false)
        PickerEndpoints.addCountry("RETRIEVING_PASSWORD", "NG", "Nigeria", "234", false)
        // The caller's current choice; both Singapore rows carry the "*" mark because of it.
        val selected = CountryContainer("SG", "Singapore", area_code = "65")
        val activity = Robolectric.buildActivity(AreaCodeChooseActivity::class.java,
            AreaCodeChooseActivity.createIntent(app, "RETRIEVING_PASSWORD", selected)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.country_list)
        // Four rows: one popular row plus the three countries.
        waitFor { list.adapter!!.itemCount == 4 }
        // 中国 is filed under Z, so it sorts last even though its code is CN; rows also show the
        // area code with a plus sign.
        assertEquals(listOf("Popular|Singapore|+65*", "N|Nigeria|+234", "S|Singapore|+65*", "Z|中国|+86"), list.rows())

        // "23" matches only Nigeria's 234, so the search looks at area codes; search rows have no
        // group title.
        activity.findViewById<android.widget.EditText>(R.id.et_search).type("23")
        val results = activity.findViewById<RecyclerView>(R.id.search_country_list)
        waitFor { results.adapter!!.itemCount > 0 }
        assertEquals(listOf("|Nigeria|+234"), results.rows())
        // Tapping the result returns Nigeria, not the preselected Singapore.
        results.tap(0)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val picked = shadowOf(activity).resultIntent
            .getParcelableExtra<CountryContainer>(AreaCodeChooseActivity.EXTRA_COUNTRY_AREA_CODE)!!
        assertEquals("NG" to "234", picked.code to picked.area_code)
    }

    @Test
    fun scrollingMarksTheLetterOfTheCountryAtTheTop() {
        "Argentina Brazil Chile Denmark Egypt France Ghana Haiti India Japan".split(" ").forEachIndexed { i, name ->
            PickerEndpoints.addCountry("REBIND_MOBILE", name.take(2).uppercase(), name, "${i + 50}", i < 2)
        }
        // No current choice is passed, so no row is marked; twelve rows are two popular ones plus
        // ten lettered ones.
        val activity = Robolectric.buildActivity(AreaCodeChooseActivity::class.java,
            AreaCodeChooseActivity.createIntent(app, "REBIND_MOBILE", null)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.country_list)
        waitFor { list.adapter!!.itemCount == 12 }
        assertEquals("A", list.scrollUpTo(2, activity.findViewById(R.id.index_bar))) // Argentina, under the two popular rows
    }

    @Test
    fun signUpOffersTheHelpArticleForAMissingCountry() {
        // One country is enough for the BIND_MOBILE list to load.
        PickerEndpoints.addCountry("BIND_MOBILE", "SG", "Singapore", "65", false)
        val bind = Robolectric.buildActivity(AreaCodeChooseActivity::class.java,
            AreaCodeChooseActivity.createIntent(app, "BIND_MOBILE", null)).setup().get()
        // The help row for a missing country stays hidden in this scene but shows for REGISTER.
        assertEquals(View.GONE, bind.findViewById<View>(R.id.not_find_la).visibility)

        val register = Robolectric.buildActivity(AreaCodeChooseActivity::class.java,
            AreaCodeChooseActivity.createIntent(app, "REGISTER", null)).setup().get()
        assertEquals(View.VISIBLE, register.findViewById<View>(R.id.not_find_la).visibility)
        // Tapping it also tracks an event, which the analytics SDK cannot send under Robolectric.
        val dialog = NotFindAreaCodeTipsDialog()
        // The dialog is shown directly rather than through the row, so the analytics call is
        // skipped.
        dialog.show(register.supportFragmentManager, "NotFindAreaCodeTipsDialog")
        waitFor { dialog.view != null }
        dialog.requireView().findViewById<View>(R.id.btn_help).performClick()
        // The help button starts WebActivity and passes the article address in the "url" extra.
        val opened = shadowOf(register).nextStartedActivity
        assertEquals(WebActivity::class.java.name, opened.component!!.className)
        assertEquals("https://support.example/hc/en-us/articles/16779607971993", opened.getStringExtra("url"))
    }
}
