package com.jalnevik.coincola.ui.web

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.webkit.JsPromptResult
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.support.webview.ColaWebViewLayout
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.ui.coupons.CouponsContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UiModuleTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aPageOpensAppScreensAsksTheUserAndClosesWithAResult() {
        val appPage = ActivityContentHelper.getWebBaseUrl() + "w/acts/red"
        val activity = Robolectric.buildActivity(WebActivity::class.java, WebActivity.newIntent(app, null, appPage)).setup().get()
        val view = activity.findViewById<ColaWebViewLayout>(R.id.web_layout).webView
        val chrome = shadowOf(view).webChromeClient!!
        chrome.onProgressChanged(view, 100)
        fun call(method: String, args: String) =
            assertTrue(chrome.onJsPrompt(view, appPage, """jsbridge:{"module":"ui","method":"$method","args":[$args]}""", "", JsPromptResult {}))
        fun started() = shadowOf(activity).nextStartedActivity

        call("openAppPage", "\"otc_ad\",null")
        val otc = started()
        assertEquals(MainActivity::class.java.name, otc.component!!.className)
        assertEquals(2, otc.getIntExtra("page_index", -1))
        call("openAppPage", "\"/coupon\",null")
        assertEquals(CouponsContainerActivity::class.java.name, started().component!!.className)

        call("showDialog", "\"Claim\",\"Claim the packet?\",\"Yes\",\"No\",\"cb1\"")
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("JsBridge.callback(\"cb1\", true)", shadowOf(view).lastEvaluatedJavascript)

        call("popBack", "7,\"{\\\"packet\\\":\\\"p1\\\"}\"")
        assertEquals(7, shadowOf(activity).resultCode)
        assertEquals("p1", shadowOf(activity).resultIntent.getStringExtra("packet"))
        assertTrue(activity.isFinishing)
    }
}
