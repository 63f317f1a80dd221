package com.jalnevik.coincola.ui.exchange.vm

import androidx.lifecycle.ViewModel
import com.jalnevik.coincola.bean.exchange.CandlestickBean
import com.jalnevik.coincola.bean.exchange.CurrencyPriceBean
import com.jalnevik.coincola.bean.exchange.TickerBean
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.model.repository.exchange.MarketDataRepository
import com.jalnevik.coincola.support.LocaleUtils
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.runningFold
import java.util.TreeMap

/**
 * The candles of one interval, oldest first.
 */
data class KLineUiState(val interval: String, val data: List<CandlestickBean>)

/**
 * A pair's market page: its candles of the chosen interval and its ticker, each a snapshot then
 * the market-data pushes, subscribed while collected.
 */
class KLineViewModel(private val market: MarketDataRepository, val symbol: String) : ViewModel() {

    private val interval = MutableStateFlow(INTERVALS[1])

    val intervalFlow: StateFlow<String> = interval

    fun setInterval(value: String) {
        interval.value = value
    }

    /** A pushed candle replaces the one of its start time. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val kLineStateFlow: Flow<KLineUiState> = interval.flatMapLatest { iv ->
        market.subscribeCandles(symbol, iv, LIMIT)
            .runningFold(TreeMap<Long, CandlestickBean>()) { candles, batch -> TreeMap(candles).apply { batch.forEach { put(it.timestamp, it) } } }
            .map { KLineUiState(iv, it.values.toList().takeLast(LIMIT)) }
            .catch { }
            .onCompletion { market.unsubscribeCandles(symbol, iv) }
    }

    /** The ticker, with the quote coin's price in the display fiat. */
    val tickerFlow: Flow<TickerBean?> = market.subscribeTicker(symbol)
        .map<TickerBean, TickerBean?> { ticker ->
            val fiat = if (LocaleUtils.isChinese(Utils.getContext())) "CNY" else "USD"
            ticker.currencyPrice = runCatching { market.getCurrencyPrice(fiat, symbol.substringAfter("_")) }
                .getOrElse { CurrencyPriceBean(fiat, null) }
            ticker
        }
        .catch { emit(null) }
        .onCompletion { market.unsubscribeTicker(symbol) }

    companion object {
        /** The intervals the page offers. */
        val INTERVALS = listOf("1min", "15min", "1hour", "1day")
        private const val LIMIT = 300
    }
}
