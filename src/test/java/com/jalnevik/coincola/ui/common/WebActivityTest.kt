/*
 * Opens WebActivity on URLs and inspects its WebView through the Robolectric shadow, which records
 * the last URL loaded and the extra HTTP headers sent with it. One test compares a page under the
 * app's web base URL with an outside page, then follows a sign-in result back into a reload. The
 * other calls the WebChromeClient's prompt handler directly, the way page script reaches the
 * JavaScript bridge. Each call to open() builds a separate, fully set-up activity.
 */
package com.jalnevik.coincola.ui.common

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.webkit.JsPromptResult
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.webview.ColaWebViewLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A page under the app's own web base URL, which the tests contrast with outside addresses.
     */
    private val appPage = ActivityContentHelper.getWebBaseUrl() + "w/help"

    private fun open(url: String): WebActivity =
        Robolectric.buildActivity(WebActivity::class.java, WebActivity.newIntent(app, "Help", url)).setup().get()

    private fun WebActivity.webView() = findViewById<ColaWebViewLayout>(R.id.web_layout).webView

    @Test
    fun appPagesGetTheAppsHeadersAndTheTokenOnceSignedIn() {
        val activity = open(appPage)
        val page = shadowOf(activity.webView())
        assertEquals(appPage, page.lastLoadedUrl)
        val headers = page.lastAdditionalHttpHeaders
        // An app page gets exactly two headers: the language LocaleUtils reports, and an
        // X-User-Agent value that the WebView's own user agent string begins with, followed by a
        // space.
        assertEquals(setOf("Accept-Language", "X-User-Agent"), headers.keys)
        assertEquals(LocaleUtils.getLanguage(), headers["Accept-Language"])
        assertTrue(activity.webView().settings.userAgentString.startsWith(headers["X-User-Agent"] + " "))

        // Signing in from the page reloads its "backto" target with the token.
        val token = AccountEndpoints.signUp("wes", "wes@example.com", "secret1")
        // commit() writes synchronously, so the token is stored before the login result is
        // delivered.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        val login = Intent("login")
        // Started only so that the shadow holds a request with REQUEST_CODE_LOGIN, which
        // receiveResult can then answer.
        activity.startActivityForResult(login, WebActivity.REQUEST_CODE_LOGIN)
        val backto = ActivityContentHelper.getWebBaseUrl() + "w/acts/done"
        // A RESULT_OK carrying a backto URL makes the page load that URL, now with a Bearer header
        // built from the stored token.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, Intent().putExtra("backto", backto))
        assertEquals(backto, page.lastLoadedUrl)
        assertEquals("Bearer $token", page.lastAdditionalHttpHeaders["Authorization"])

        val outside = shadowOf(open("https://explorer.example/tx/1").webView())
        // A page outside the base URL gets only Accept-Language, with neither X-User-Agent nor an
        // Authorization header.
        assertEquals(setOf("Accept-Language"), outside.lastAdditionalHttpHeaders.keys)
    }

    @Test
    fun onlyTrustedPagesReachTheBridge() {
        val view = open(appPage).webView()
        val chrome = shadowOf(view).webChromeClient!!
        // Progress is driven to 100 by hand, as a finished load would report, before any prompt is
        // sent.
        chrome.onProgressChanged(view, 100)
        // A bridge call is a prompt message of jsbridge: followed by JSON that names the module,
        // the method and the args. This one asks to put 0xabc on the clipboard.
        val call = """jsbridge:{"module":"data","method":"setClipboard","args":["0xabc",null]}"""
        val clipboard = app.getSystemService(ClipboardManager::class.java)

        // From an outside URL, onJsPrompt returns false and the clipboard stays empty. From the
        // app page it returns true and setClipboard runs.
        assertFalse(chrome.onJsPrompt(view, "https://evil.example/", call, "", JsPromptResult {}))
        assertNull(clipboard.primaryClip)
        assertTrue(chrome.onJsPrompt(view, appPage, call, "", JsPromptResult {}))
        assertEquals("0xabc", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
