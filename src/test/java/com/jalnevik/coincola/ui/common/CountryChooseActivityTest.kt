/*
 * Exercises the country picker: each test registers countries for a scene on the stub server,
 * opens the activity through open and reads rows with the shared picker helpers. Tests cover the
 * optional Worldwide row that can lead the list, how the index bar follows scrolling and letter
 * taps, and KYC search with its help dialog. The OTC_GENERAL scene is cleared after each test,
 * because two tests register countries there and one test's countries must not show up in the
 * next.
 */
package com.jalnevik.coincola.ui.common

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.stub.server.PickerEndpoints
import com.jalnevik.coincola.view.SideBarSortView
import com.jalnevik.coincola.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountryChooseActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Waits only for a first row; tests that need the full list wait again for an exact count.
     */
    private fun open(intent: android.content.Intent): Pair<CountryChooseActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(CountryChooseActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_country_list)
        waitFor { list.adapter!!.itemCount > 0 }
        return activity to list
    }

    /**
     * Only OTC_GENERAL is cleared; each other scene here is used by a single test.
     */
    @After
    fun forgetTheScene() = PickerEndpoints.clear("OTC_GENERAL")

    @Test
    fun worldwideIsOfferedAndChosenUntilTheCallerNamesACountry() {
        PickerEndpoints.addCountry("OTC_GENERAL", "NG", "Nigeria", "234", true)
        PickerEndpoints.addCountry("OTC_GENERAL", "HK", "Hong Kong", "852", false)
        // Worldwide is on and no country is named, so the Worldwide row is the one marked.
        val (activity, list) = open(CountryChooseActivity.createIntent(app, "OTC_GENERAL", hasWorldwide = true))
        // Worldwide has no group title; country rows in this picker show no detail text.
        assertEquals(listOf("|Worldwide|*", "Popular|Nigeria|", "H|Hong Kong|", "N|Nigeria|"), list.rows())
        // The missing-country help row is hidden for OTC_GENERAL and visible for the KYC scene.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.not_find_la).visibility)
        list.tap(0)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Choosing Worldwide still returns a CountryContainer, whose code is empty.
        assertEquals("", shadowOf(activity).resultIntent.getParcelableExtra<CountryContainer>(CountryChooseActivity.EXTRA_COUNTRY)!!.code)

        val hk = CountryContainer("HK", "Hong Kong")
        // Naming Hong Kong as the choice moves the mark from Worldwide to its row.
        val (_, again) = open(CountryChooseActivity.createIntent(app, "OTC_GENERAL", hk, true, "Region"))
        // The cached list shows first; the server's, sorted, replaces it.
        val marked = listOf("|Worldwide|", "Popular|Nigeria|", "H|Hong Kong|*", "N|Nigeria|")
        // The exact rows are awaited because the list is first shown from cache and replaced
        // later.
        waitFor { again.rows() == marked }
    }

    @Test
    fun scrollingMarksTheLetterOfTheCountryAtTheTop() {
        "Argentina Brazil Chile Denmark Egypt France Ghana Haiti India Japan".split(" ").forEachIndexed { i, name ->
            PickerEndpoints.addCountry("KYC_NATIONALITY", name.take(2).uppercase(), name, "${i + 50}", i < 2)
        }
        // Twelve rows: Argentina and Brazil are popular and also appear in the ten lettered rows.
        val (activity, list) = open(CountryChooseActivity.createIntent(app, "KYC_NATIONALITY"))
        waitFor { list.adapter!!.itemCount == 12 }
        assertEquals("A", list.scrollUpTo(2, activity.findViewById(R.id.index_bar))) // Argentina, under the two popular rows
    }

    @Test
    fun withWorldwideTheLetterTapAndTheScrollCountItsRow() {
        // Twenty countries with the first two popular, plus Worldwide, make the 23 rows.
        val names = "Argentina Brazil Chile Denmark Egypt France Ghana Haiti India Japan Kenya Laos Mali Nepal Oman Peru Qatar Russia Spain Togo"
        names.split(" ").forEachIndexed { i, name ->
            PickerEndpoints.addCountry("OTC_GENERAL", name.take(2).uppercase(), name, "${i + 50}", i < 2)
        }
        val (activity, list) = open(CountryChooseActivity.createIntent(app, "OTC_GENERAL", hasWorldwide = true))
        waitFor { list.adapter!!.itemCount == 23 }
        val bar = activity.findViewById<SideBarSortView>(R.id.index_bar)
        // A touch on the bar's fourth letter, D (rows of 16 dp from its top).
        val y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.5f * 16, app.resources.displayMetrics)
        // 3.5 × 16 = 56 dp falls halfway down the fourth 16 dp letter row; an x of 1 keeps the
        // touch inside the bar.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, y, 0))
        }
        // Runs the jump that the letter tap posted.
        shadowOf(Looper.getMainLooper()).idle()
        // Worldwide is row 0, the popular rows are 1 and 2, and A, B and C take rows 3 to 5, so D
        // lands on row 6.
        assertEquals(6, (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()) // Denmark
        assertEquals("A", list.scrollUpTo(3, bar)) // Argentina, under Worldwide and the two popular rows
    }

    @Test
    fun kycSearchPicksACountryAndOffersHelpWhenItIsMissing() {
        PickerEndpoints.addCountry("KYC_ISSUING_COUNTRY", "SG", "Singapore", "65", false)
        PickerEndpoints.addCountry("KYC_ISSUING_COUNTRY", "GB", "United Kingdom", "44", false)
        val (activity, _) = open(CountryChooseActivity.createIntent(app, "KYC_ISSUING_COUNTRY"))
        // Upper-case "KINGDOM" finds "United Kingdom", so the search ignores case.
        activity.findViewById<EditText>(R.id.et_search).type("KINGDOM")
        val results = activity.findViewById<RecyclerView>(R.id.search_country_list)
        waitFor { results.adapter!!.itemCount > 0 }
        assertEquals(listOf("|United Kingdom|"), results.rows())

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.not_find_la).visibility)
        // Tapping it also tracks an event, which the analytics SDK cannot send under Robolectric.
        val dialog = NotFindCountryCodeTipsDialog()
        dialog.show(activity.supportFragmentManager, "NotFindCountryCodeTipsDialog")
        waitFor { dialog.view != null }
        // This dialog's button id differs from the one in the area-code dialog.
        dialog.requireView().findViewById<View>(R.id.btn_view_article).performClick()
        assertEquals("https://support.coincola.com/hc/en-us/articles/16778911242137",
            shadowOf(activity).nextStartedActivity.getStringExtra("url"))

        // Tapping the search result returns GB even though the help dialog was opened before it.
        results.tap(0)
        assertEquals("GB", shadowOf(activity).resultIntent.getParcelableExtra<CountryContainer>(CountryChooseActivity.EXTRA_COUNTRY)!!.code)
    }
}
