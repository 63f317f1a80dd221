/*
 * Robolectric test of the two ways AdvertiseHelpActivity opens. With an ad's side, ad id and user
 * id, it loads the buy help page and offers a complaint; once the complaint reports success, the
 * help screen closes. Without them, it loads the sell page and hides the complaint action. Each
 * page is checked through the shadow WebView's last loaded URL rather than by rendering.
 */
package com.jalnevik.coincola.ui.help

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.support.webview.ColaWebViewLayout
import config.Constant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdvertiseHelpActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aBuyersHelpPageOpensTheComplaintAndClosesOnceItIsSent() {
        // The third extra goes out as "defendant_id" and the second as "advertisement_id", as the
        // assertions below show.
        val intent = AdvertiseHelpActivity.newIntentWithExtras(app, "BUYER", "AD7", "u9")
        val activity = Robolectric.buildActivity(AdvertiseHelpActivity::class.java, intent).setup().get()
        val page = activity.findViewById<ColaWebViewLayout>(R.id.web_view).webView
        assertEquals(Constant.URL_HELP_BUY, shadowOf(page).lastLoadedUrl)

        activity.findViewById<TextView>(R.id.title_right_text).performClick()
        val report = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AdvertiseReportActivity::class.java.name, report.intent.component!!.className)
        assertEquals("u9", report.intent.getStringExtra("defendant_id"))
        assertEquals("AD7", report.intent.getStringExtra("advertisement_id"))
        // Handing RESULT_OK back for the report request is what makes the help screen finish; the
        // report screen itself never runs here.
        shadowOf(activity).receiveResult(report.intent, Activity.RESULT_OK, null)
        assertTrue(activity.isFinishing)

        // Without the ad's context there is nothing to complain about: the seller's page only.
        val plain = Robolectric.buildActivity(AdvertiseHelpActivity::class.java, AdvertiseHelpActivity.newIntent(app)).setup().get()
        assertEquals(Constant.URL_HELP_SELL, shadowOf(plain.findViewById<ColaWebViewLayout>(R.id.web_view).webView).lastLoadedUrl)
        // The action is INVISIBLE rather than GONE, so it still takes its place in the title bar.
        assertEquals(View.INVISIBLE, plain.findViewById<View>(R.id.title_right_text).visibility)
    }
}
