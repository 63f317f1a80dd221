package com.jalnevik.coincola.model.repository.exchange

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.bean.exchange.CandlestickBean
import com.jalnevik.coincola.bean.exchange.CurrencyPriceBean
import com.jalnevik.coincola.bean.exchange.DepthBean
import com.jalnevik.coincola.bean.exchange.TickerBean
import com.jalnevik.coincola.bean.exchange.TradeBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.exchange.CandlestickListResponse
import com.jalnevik.coincola.model.network.ws.request.CandlestickRequest
import com.jalnevik.coincola.model.network.ws.request.DepthRequest
import com.jalnevik.coincola.model.network.ws.request.SymbolTickerRequest
import com.jalnevik.coincola.model.network.ws.request.TradeRequest
import com.jalnevik.coincola.model.network.ws.request.WsBaseRequest
import com.jalnevik.coincola.model.repository.require
import com.jalnevik.coincola.support.JsonUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onSubscription
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Spot market data: a snapshot from the REST API, then the pushes of the market-data WebSocket,
 * whose address is the API root's host under ws/market (the system property coincola.market_url
 * names another).
 */
@Singleton
class MarketDataRepository @Inject constructor() {

    private val socket = MarketDataSocket(RetrofitClient.instance.okHttpClient) {
        System.getProperty("coincola.market_url") ?: (ActivityContentHelper.baseUrl().replaceFirst("http", "ws") + "ws/market")
    }

    private val api get() = RetrofitClient.instance.exchangeKTApi

    /**
     * The pushes of one channel, subscribing with request once collection has begun.
     */
    private fun pushes(channel: String, key: String, request: WsBaseRequest): Flow<JsonNode> =
        socket.messages.onSubscription { socket.subscribe(key, request) }
            .filter { it.path("channel").asText() == channel }
            .map { it.path("data") }

    /**
     * A pair's ticker: a snapshot, then each pushed ticker of the pair.
     */
    fun subscribeTicker(symbol: String): Flow<TickerBean> = flow {
        emit(api.getSymbolTicker(symbol).require())
        emitAll(pushes(WsBaseRequest.Channel.TICKER, "ticker:$symbol", SymbolTickerRequest(WsBaseRequest.Event.SUBSCRIBE, symbol))
            .mapNotNull { data ->
                JsonUtils.mapper.convertValue(data.path("tickers"), object : TypeReference<List<TickerBean>>() {})
                    .firstOrNull { it.symbol == symbol }
            })
    }

    suspend fun unsubscribeTicker(symbol: String) {
        socket.unsubscribe("ticker:$symbol", SymbolTickerRequest(WsBaseRequest.Event.UNSUBSCRIBE, symbol))
    }

    /**
     * The latest max trades, then each pushed batch of new trades.
     */
    fun subscribeTrades(symbol: String, max: Int): Flow<List<TradeBean>> = flow {
        emit(api.getTradeList(symbol, max).require().trades.orEmpty())
        emitAll(pushes(WsBaseRequest.Channel.TRADE, "trade:$symbol", TradeRequest(WsBaseRequest.Event.SUBSCRIBE, symbol))
            .filter { it.path("symbol").asText() == symbol }
            .map { JsonUtils.mapper.convertValue(it.path("trades"), object : TypeReference<List<TradeBean>>() {}) })
    }

    suspend fun unsubscribeTrades(symbol: String) {
        socket.unsubscribe("trade:$symbol", TradeRequest(WsBaseRequest.Event.UNSUBSCRIBE, symbol))
    }

    /**
     * The order book merged to pricePrecision decimals: a snapshot, then each pushed book.
     */
    fun subscribeDepth(symbol: String, levels: Int, pricePrecision: Int): Flow<DepthBean> = flow {
        emit(api.getDepth(symbol, levels, pricePrecision).require())
        val request = DepthRequest(WsBaseRequest.Event.SUBSCRIBE, levels, symbol, pricePrecision)
        emitAll(pushes(WsBaseRequest.Channel.MARKET_DEPTH, depthKey(symbol, levels, pricePrecision), request)
            .map { JsonUtils.mapper.treeToValue(it, DepthBean::class.java) }
            .filter { it.symbol == symbol && it.price_precision == pricePrecision })
    }

    suspend fun unsubscribeDepth(symbol: String, levels: Int, pricePrecision: Int) {
        socket.unsubscribe(depthKey(symbol, levels, pricePrecision),
            DepthRequest(WsBaseRequest.Event.UNSUBSCRIBE, levels, symbol, pricePrecision))
    }

    /**
     * A pair's candles of one interval: the latest limit of them, then each pushed batch of new or
     * changed candles.
     */
    fun subscribeCandles(symbol: String, interval: String, limit: Int): Flow<List<CandlestickBean>> = flow {
        emit(api.getCandlestickList(symbol, interval, 0, limit).require().candles.orEmpty())
        emitAll(pushes(WsBaseRequest.Channel.KLINE, "kline:$symbol:$interval", CandlestickRequest(WsBaseRequest.Event.SUBSCRIBE, symbol, interval))
            .map { JsonUtils.mapper.treeToValue(it, CandlestickListResponse::class.java) }
            .filter { it.symbol == symbol && it.interval == interval }
            .map { it.candles.orEmpty() })
    }

    suspend fun unsubscribeCandles(symbol: String, interval: String) {
        socket.unsubscribe("kline:$symbol:$interval", CandlestickRequest(WsBaseRequest.Event.UNSUBSCRIBE, symbol, interval))
    }

    private fun depthKey(symbol: String, levels: Int, pricePrecision: Int) = "depth:$symbol:$levels:$pricePrecision"

    /**
     * The price of one coin in a fiat currency; a failed request throws.
     */
    suspend fun getCurrencyPrice(fiat: String, coin: String): CurrencyPriceBean =
        CurrencyPriceBean(fiat, api.queryCurrencyPrice(fiat).require()[coin])
}
