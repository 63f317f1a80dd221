package com.jalnevik.coincola.ui.exchange.kline

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.unwrap
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.ui.home.view.HomeExchangeMarketView
import kotlinx.coroutines.launch

/**
 * A trading pair's market: its ticker (price, fiat value, 24-hour change), loaded on opening.
 * The chart, book, trades and introduction tabs (PortraitKLineFragment) and the market-data
 * WebSocket's live updates are not written yet.
 */
class KLineActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val symbol = intent.getStringExtra(EXTRA_SYMBOL)!!
        title = symbol.replace("_", "/")
        val view = HomeExchangeMarketView(this)
        setContentView(view)
        view.setSymbol(symbol)
        view.setTicker(null)
        lifecycleScope.launch {
            RetrofitClient.instance.execute { RetrofitClient.instance.exchangeKTApi.getSymbolTicker(symbol).unwrap() }
                ?.onSuccess { view.setTicker(it) }
                ?.onFailure { showToast(it.message) }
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
