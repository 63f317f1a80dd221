package com.jalnevik.coincola.support.jsbridge

import android.webkit.JsPromptResult
import android.webkit.WebView
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.support.jsbridge.module.JsArray
import com.jalnevik.coincola.support.jsbridge.module.JsCallback
import com.jalnevik.coincola.support.jsbridge.module.JsMethod
import com.jalnevik.coincola.support.jsbridge.module.JsModule
import com.jalnevik.coincola.support.jsbridge.module.JsParams
import com.jalnevik.coincola.ui.web.AppModule
import com.jalnevik.coincola.ui.web.DataModule
import com.jalnevik.coincola.ui.web.DeviceModule
import com.jalnevik.coincola.ui.web.UiModule
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import org.json.JSONArray
import org.json.JSONObject

/**
 * The bridge between web pages and the app's JsModules. injectBridge defines the page object
 * JsBridge, with one function per @JsMethod of each module (JsBridge.data.isLoggedIn(cb) ...). A
 * call reaches the app as prompt("jsbridge:" + {"module", "method", "args"}), function arguments
 * replaced by callback ids; handlePrompt calls the module method of that name and argument count,
 * each argument converted to its parameter's type, and the callbacks come back through
 * JsBridge.callback(id, value).
 */
class JsBridge private constructor() {

    private val modules: Map<String, JsModule> =
        listOf(AppModule(), DataModule(), DeviceModule(), UiModule()).associateBy { it.getModuleName() }

    /** The WebView the bridge was injected into last; the modules' view and context. */
    var webView: WebView? = null
        private set

    /**
     * Defines the page object in view and makes view the modules' WebView.
     */
    fun injectBridge(view: WebView) {
        webView = view
        view.evaluateJavascript(script, null)
    }

    /**
     * Runs the module call in a bridge prompt message and confirms result; false for any other
     * prompt, which the page shows as usual.
     */
    fun handlePrompt(message: String?, result: JsPromptResult): Boolean {
        if (message == null || !message.startsWith(PROMPT_PREFIX)) return false
        val view = webView ?: return false
        try {
            val call = JSONObject(message.substring(PROMPT_PREFIX.length))
            val moduleName = call.getString("module")
            val methodName = call.getString("method")
            val args = call.optJSONArray("args") ?: JSONArray()
            val module = modules[moduleName]
            val method = module?.javaClass?.methods?.firstOrNull {
                it.name == methodName && it.parameterTypes.size == args.length() &&
                    it.isAnnotationPresent(JsMethod::class.java)
            }
            if (method == null) {
                Logger.e(TAG, "no method %s.%s with %d arguments", moduleName, methodName, args.length())
            } else {
                method.invoke(module, *convert(method, args, view))
            }
        } catch (e: InvocationTargetException) {
            Logger.e(TAG, "%s failed: %s", message, e.targetException.toString())
        } catch (e: Exception) {
            Logger.e(TAG, "bad bridge call %s: %s", message, e.toString())
        }
        result.confirm()
        return true
    }

    fun release() {
        webView = null
    }

    private fun convert(method: Method, args: JSONArray, view: WebView): Array<Any?> =
        Array(args.length()) { i ->
            val arg = args.opt(i)?.takeIf { it != JSONObject.NULL }
            when (method.parameterTypes[i]) {
                String::class.java -> arg?.toString()
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> (arg as? Number)?.toInt() ?: 0
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> arg == true
                JsParams::class.java -> JsParams(arg as? JSONObject ?: JSONObject())
                JsArray::class.java -> JsArray(arg as? JSONArray ?: JSONArray())
                JsCallback::class.java -> JsCallback(view, arg.toString())
                else -> arg
            }
        }

    private val script: String by lazy {
        val functions = modules.values.joinToString(",") { module ->
            val names = module.javaClass.methods.filter { it.isAnnotationPresent(JsMethod::class.java) }
                .map { it.name }.distinct()
            JSONObject.quote(module.getModuleName()) + ":{" + names.joinToString(",") { name ->
                JSONObject.quote(name) + ":function(){return call(" + JSONObject.quote(module.getModuleName()) +
                    "," + JSONObject.quote(name) + ",arguments)}"
            } + "}"
        }
        """
        (function(){
          if (window.$PAGE_OBJECT) return;
          var callbacks = {}, seq = 0;
          function call(module, method, args) {
            var list = [];
            for (var i = 0; i < args.length; i++) {
              var a = args[i];
              if (typeof a === 'function') { var id = 'cb' + (++seq); callbacks[id] = a; list.push(id); }
              else list.push(a === undefined ? null : a);
            }
            return prompt(${JSONObject.quote(PROMPT_PREFIX)} + JSON.stringify({module: module, method: method, args: list}));
          }
          var bridge = {$functions};
          bridge.callback = function(id, value) {
            var f = callbacks[id];
            if (f) { delete callbacks[id]; f(value); }
          };
          window.$PAGE_OBJECT = bridge;
        })();
        """.trimIndent()
    }

    companion object {
        private const val TAG = "cc-hybrid"

        /** What a bridge call's prompt message starts with. */
        const val PROMPT_PREFIX = "jsbridge:"

        /** The bridge object's name in the page. */
        const val PAGE_OBJECT = "JsBridge"

        @JvmStatic
        val instance: JsBridge by lazy { JsBridge() }
    }
}
