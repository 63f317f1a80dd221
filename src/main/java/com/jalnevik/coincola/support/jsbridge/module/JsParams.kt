package com.jalnevik.coincola.support.jsbridge.module

import org.json.JSONObject

/**
 * An object argument from the page.
 */
class JsParams(private val json: JSONObject) {

    fun keySet(): Set<String> = json.keys().asSequence().toSet()

    fun hasKey(name: String): Boolean = json.has(name)

    /**
     * The value as the page sent it (String, Number, Boolean, JSONObject, JSONArray); null when absent or null.
     */
    fun get(name: String): Any? = json.opt(name)?.takeIf { it != JSONObject.NULL }

    /**
     * The value as text; null when absent or null.
     */
    fun getString(name: String): String? = get(name)?.toString()
}
