package com.jalnevik.coincola.ui.home.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevik.coincola.bean.exchange.TickerBean
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.unwrap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * The exchange's tickers, one list per quote currency (the spot quotes of the remote config), each
 * loaded again by refreshTickers. The Application's store holds one for every screen.
 */
class TickerViewModel : ViewModel() {

    private val flows = ConcurrentHashMap<String, MutableStateFlow<List<TickerBean>>>()

    private fun flow(quote: String) = flows.getOrPut(quote) { MutableStateFlow(emptyList()) }

    /**
     * The ticker list of each quote currency; a quote's flow holds an empty list until it loads.
     */
    fun tickerFlows(): Map<String, Flow<List<TickerBean>>> {
        AppConfig.instance.remoteConfig.getSpotQuotes().forEach { flow(it) }
        return flows.toMap()
    }

    /**
     * The ticker of symbol last loaded, or null.
     */
    fun ticker(symbol: String?): TickerBean? =
        symbol?.split("_")?.lastOrNull()?.let { flows[it]?.value?.firstOrNull { t -> t.symbol == symbol } }

    /**
     * Loads the tickers of every quote currency; a quote that fails keeps its last list.
     */
    fun refreshTickers() {
        tickerFlows().keys.forEach { quote ->
            viewModelScope.launch {
                RetrofitClient.instance.execute {
                    RetrofitClient.instance.exchangeKTApi.getCurrencyTickerList(quote).unwrap()?.tickers
                }?.getOrNull()?.let { flow(quote).value = it }
            }
        }
    }
}
