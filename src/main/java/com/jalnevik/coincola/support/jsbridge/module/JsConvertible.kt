package com.jalnevik.coincola.support.jsbridge.module

/**
 * A value the JS bridge hands to the page as the JSON text convertJS returns.
 */
interface JsConvertible {
    fun convertJS(): String
}
