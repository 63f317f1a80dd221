package com.jalnevik.coincola.support.jsbridge.module

import android.content.Context
import android.webkit.WebView
import com.jalnevik.coincola.support.jsbridge.JsBridge

/**
 * A group of methods that pages call as JsBridge.<module name>.<method>(...). Its WebView is the
 * one the bridge was injected into last, and its context is that WebView's (the activity); both are
 * null once the bridge is released.
 */
abstract class JsModule {

    abstract fun getModuleName(): String

    fun getWebView(): WebView? = JsBridge.instance.webView

    fun getContext(): Context? = getWebView()?.context
}
