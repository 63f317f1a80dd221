package com.jalnevik.coincola.support.jsbridge.module

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.support.jsbridge.JsBridge

/**
 * The page's callback function, by the id the bridge script gave it. invoke hands value to it on
 * the UI thread: a JsConvertible as its convertJS() text, anything else as JSON.
 */
class JsCallback(private val webView: WebView, private val id: String) {

    fun invoke(value: Any?) {
        val json = if (value is JsConvertible) value.convertJS() else JsonUtils.toJson(value)
        val script = "${JsBridge.PAGE_OBJECT}.callback(${JsonUtils.toJson(id)}, $json)"
        Handler(Looper.getMainLooper()).post { webView.evaluateJavascript(script, null) }
    }
}
