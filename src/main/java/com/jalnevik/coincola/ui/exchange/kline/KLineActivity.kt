/*
 * Reads the pair from its intent and shows it as the title, for example BTC_USDT as BTC/USDT. It
 * puts the market fragment for that pair in the content area. The symbol extra is required, and
 * its absence throws.
 */
package com.jalnevik.coincola.ui.exchange.kline

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.jalnevik.coincola.support.base.BaseActivity

/**
 * A trading pair's market (PortraitKLineFragment).
 */
class KLineActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val symbol = intent.getStringExtra(EXTRA_SYMBOL)!!
        title = symbol.replace("_", "/")
        // Runs only on first creation. After a recreation the fragment manager restores the
        // fragment itself, so replacing it again is not needed.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, PortraitKLineFragment.newInstance(symbol))
                .commit()
        }
    }

    companion object {
        const val EXTRA_SYMBOL = "symbol"
        const val EXTRA_BUSINESS_TYPE = "business_type"

        @JvmStatic
        fun newIntent(context: Context, symbol: String, businessType: String): Intent =
            Intent(context, KLineActivity::class.java)
                .putExtra(EXTRA_SYMBOL, symbol)
                .putExtra(EXTRA_BUSINESS_TYPE, businessType)
    }
}
