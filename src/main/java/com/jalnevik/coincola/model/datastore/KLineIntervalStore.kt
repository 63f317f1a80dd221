package com.jalnevik.coincola.model.datastore

import android.content.Context
import com.jalnevik.coincola.lib.utils.Utils

/**
 * The trading pair last chosen on each trade page (business type EXCHANGE or MARGIN).
 */
object KLineIntervalStore {

    private fun prefs() = Utils.getContext().getSharedPreferences("kline_interval", Context.MODE_PRIVATE)

    fun saveSymbol(businessType: String, symbol: String) {
        prefs().edit().putString("symbol_$businessType", symbol).apply()
    }

    fun getSavedSymbol(businessType: String): String? = prefs().getString("symbol_$businessType", null)
}
