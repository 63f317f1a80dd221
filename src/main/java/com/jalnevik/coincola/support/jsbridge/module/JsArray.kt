package com.jalnevik.coincola.support.jsbridge.module

import org.json.JSONArray

/**
 * An array argument from the page.
 */
class JsArray(private val json: JSONArray) {

    fun size(): Int = json.length()

    fun getString(index: Int): String = json.getString(index)
}
