/*
 * Wraps a single currency string in a plain data class.
 */
package com.jalnevik.coincola.bean.user

data class CurrencyResponse(val currency: String)
