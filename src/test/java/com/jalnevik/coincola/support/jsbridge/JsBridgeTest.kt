/*
 * Checks that JsBridge, injected into a WebView, takes calls from the page through prompt text of
 * the form jsbridge: plus JSON naming a module, a method and its args. It answers callbacks by
 * evaluating JsBridge.callback in the page. Each use of result makes a new JsPromptResult whose
 * confirm handler records it, so confirmed counts the prompts the bridge answered. evaluated idles
 * the main looper until the last evaluated script starts with the given text; after ten seconds it
 * returns whatever was last evaluated.
 */
package com.jalnevik.coincola.support.jsbridge

import android.app.Activity
import android.content.ClipboardManager
import android.os.Looper
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JsBridgeTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val page = WebView(activity)
    /**
     * injectBridge runs at construction, so until a call is answered the page's last script is the
     * injected bridge.
     */
    private val bridge = JsBridge.instance.apply { injectBridge(page) }

    private val confirmed = mutableListOf<JsResult>()
    /**
     * This is a getter, so every prompt gets its own result.
     */
    private val result get() = JsPromptResult { confirmed += it }

    private fun prompt(call: String) = bridge.handlePrompt("jsbridge:$call", result)

    /** The script the bridge last ran in the page, once one starts with start. */
    private fun evaluated(start: String): String {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(page).lastEvaluatedJavascript
            if (js.startsWith(start) || System.currentTimeMillis() > deadline) return js
            Thread.sleep(20)
        }
    }

    @Test
    fun pageCallsReachModulesWithConvertedArgumentsAndCallbacks() {
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("\"setClipboard\":function"))
        // A prompt without the jsbridge: prefix is not taken by the bridge, and handlePrompt
        // returns false.
        assertFalse(bridge.handlePrompt("Your name?", result))

        assertTrue(prompt("""{"module":"data","method":"setClipboard","args":["0xabc","cb1"]}"""))
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals("0xabc", clipboard.primaryClip!!.getItemAt(0).text)
        // The last arg, cb1, is the callback id, and true is the method's result.
        assertEquals("JsBridge.callback(\"cb1\", true)", evaluated("JsBridge.callback(\"cb1\""))

        // The JSON true and null become the method's arguments. The call sets RESULT_OK and
        // finishes the activity.
        assertTrue(prompt("""{"module":"data","method":"setAuthResult","args":[true,null]}"""))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // There is one confirm for each of the two handled prompts; the unprefixed prompt was not
        // confirmed.
        assertEquals(2, confirmed.size)
    }

    @Test
    fun ajaxGoesToTheApiServerWithItsParams() {
        // The args are the URL, the HTTP method, the params object and the callback id.
        val call = """{"module":"data","method":"ajax",""" +
            """"args":["https://tradeapp.example/kyc/country_codes","POST",{"scene":"KYC"},"cb2"]}"""
        assertTrue(prompt(call))
        val js = evaluated("JsBridge.callback(\"cb2\"")
        // The callback gets a JSON object with success true, and the posted scene must appear in
        // the reply.
        assertTrue(js, js.startsWith("JsBridge.callback(\"cb2\", {\"success\":true"))
        assertTrue(js, js.contains("\"scene\":\"KYC\""))
    }
}
