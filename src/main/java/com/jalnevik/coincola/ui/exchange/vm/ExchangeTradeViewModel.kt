package com.jalnevik.coincola.ui.exchange.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevik.coincola.bean.exchange.CurrencyPriceBean
import com.jalnevik.coincola.bean.exchange.DepthBean
import com.jalnevik.coincola.bean.exchange.ExchangeOrderBean
import com.jalnevik.coincola.bean.exchange.TickerBean
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.exchange.MarketDataRepository
import com.jalnevik.coincola.model.repository.require
import com.jalnevik.coincola.model.repository.unwrap
import com.jalnevik.coincola.model.repository.wallet.IAsset
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.Resource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import session.UserSession

/**
 * The trade page's state: the pair, side (BUY/SELL), order type (LIMIT/MARKET) and book precision
 * the user chose; the pair's ticker and 5-level book while subscribed (a snapshot, then the
 * market-data pushes); the account's balances and open orders; placing and cancelling orders on
 * the page's account (businessType EXCHANGE, or MARGIN through the exchange/margin/... twins).
 */
abstract class ExchangeTradeViewModel<Asset : IAsset>(private val market: MarketDataRepository) : ViewModel() {

    protected abstract val businessType: String

    /** The account's balances by IAsset.getKey(). */
    protected abstract suspend fun loadAssets(): List<Asset>

    private val api get() = RetrofitClient.instance.exchangeKTApi
    private val remoteConfig get() = AppConfig.instance.remoteConfig
    private val isMargin get() = businessType == "MARGIN"

    private val symbol = MutableLiveData<String>()
    private val side = MutableStateFlow("BUY")
    private val sideLive = MutableLiveData("BUY")
    private val orderType = MutableStateFlow("LIMIT")
    private val orderTypeLive = MutableLiveData("LIMIT")
    private val depthPrecision = MutableLiveData<Int>()
    private val assets = MutableStateFlow<Map<String, Asset>>(emptyMap())
    private val assetsLive = MutableLiveData<Map<String, Asset>>(emptyMap())
    private val loginState = MutableLiveData(UserSession.getInstance().isLoggedIn())
    private val orders = MutableSharedFlow<Resource<List<ExchangeOrderBean>>>(replay = 1)
    private val ticker = MutableSharedFlow<TickerBean>(replay = 1, extraBufferCapacity = 8)
    private val depth = MutableSharedFlow<DepthBean>(replay = 1, extraBufferCapacity = 8)

    private var tickerJob: Job? = null
    private var depthJob: Job? = null
    private var tickerSymbol: String? = null
    private var depthKey: Triple<String, Int, Int>? = null

    val sideFlow: StateFlow<String> = side
    val orderTypeFlow: StateFlow<String> = orderType
    val assetsFlow: StateFlow<Map<String, Asset>> = assets
    val tickerFlow: SharedFlow<TickerBean> = ticker
    val depthFlow: SharedFlow<DepthBean> = depth

    fun symbolData(): LiveData<String> = symbol

    fun selectedSymbol(): LiveData<String> = symbol

    /**
     * A new pair takes its first book precision, and the live ticker and book move to it.
     */
    fun setSymbol(value: String) {
        if (symbol.value == value) return
        symbol.value = value
        depthPrecision.value = remoteConfig.getDepthPrecisions(value).firstOrNull() ?: remoteConfig.getPriceScale(value)
        if (tickerSymbol != null) subscribeTicker(value)
        depthKey?.let { subscribeDepth(value, it.second, depthPrecision.value!!) }
    }

    fun sideData(): LiveData<String> = sideLive

    fun setSide(value: String) {
        side.value = value
        sideLive.value = value
    }

    fun isBuy(): Boolean = side.value == "BUY"

    fun orderTypeData(): LiveData<String> = orderTypeLive

    fun setOrderType(value: String) {
        orderType.value = value
        orderTypeLive.value = value
    }

    fun depthPrecisionData(): LiveData<Int> = depthPrecision

    /** The book moves to the new precision while subscribed. */
    fun setDepthPrecision(value: Int) {
        depthPrecision.value = value
        depthKey?.let { subscribeDepth(it.first, it.second, value) }
    }

    fun depthSize(): Int = 5

    fun loginStateData(): LiveData<Boolean> = loginState

    fun assetsData(): LiveData<Map<String, Asset>> = assetsLive

    /** The pair's ticker, with the quote coin's price in the display fiat. */
    fun refreshTicker(symbol: String) {
        viewModelScope.launch {
            runCatching { api.getSymbolTicker(symbol).require() }.onSuccess { emitTicker(it) }
        }
    }

    fun subscribeTicker(symbol: String) {
        tickerJob?.cancel()
        tickerSymbol?.let { old -> viewModelScope.launch { market.unsubscribeTicker(old) } }
        tickerSymbol = symbol
        tickerJob = viewModelScope.launch {
            market.subscribeTicker(symbol).catch { }.collect { emitTicker(it) }
        }
    }

    fun unsubscribeTicker(symbol: String) {
        tickerJob?.cancel()
        tickerSymbol = null
        viewModelScope.launch { market.unsubscribeTicker(symbol) }
    }

    private suspend fun emitTicker(value: TickerBean) {
        val fiat = if (LocaleUtils.isChinese(Utils.getContext())) "CNY" else "USD"
        val quote = value.symbol.substringAfter("_")
        value.currencyPrice = runCatching { market.getCurrencyPrice(fiat, quote) }.getOrElse { CurrencyPriceBean(fiat, null) }
        ticker.emit(value)
    }

    fun refreshDepth(symbol: String, size: Int, precision: Int) {
        viewModelScope.launch {
            runCatching { api.getDepth(symbol, size, precision).require() }.onSuccess { depth.emit(it) }
        }
    }

    fun subscribeDepth(symbol: String, size: Int, precision: Int) {
        depthJob?.cancel()
        depthKey?.let { (s, l, p) -> viewModelScope.launch { market.unsubscribeDepth(s, l, p) } }
        depthKey = Triple(symbol, size, precision)
        depthJob = viewModelScope.launch {
            market.subscribeDepth(symbol, size, precision).catch { }.collect { depth.emit(it) }
        }
    }

    fun unsubscribeDepth(symbol: String, size: Int, precision: Int) {
        depthJob?.cancel()
        depthKey = null
        viewModelScope.launch { market.unsubscribeDepth(symbol, size, precision) }
    }

    fun refreshAssets() {
        if (!UserSession.getInstance().isLoggedIn()) return
        loginState.value = true
        viewModelScope.launch {
            runCatching { loadAssets() }.onSuccess { list -> setAssets(list.associateBy { it.key }) }
        }
    }

    fun clearAssets() {
        loginState.value = false
        setAssets(emptyMap())
    }

    private fun setAssets(value: Map<String, Asset>) {
        assets.value = value
        assetsLive.value = value
    }

    /**
     * The account's balances and open orders; the market-data feed has no user channel for them.
     */
    fun subscribeUserData(symbol: String) {
        if (!UserSession.getInstance().isLoggedIn()) return
        refreshAssets()
        fetchOrders()
    }

    fun unsubscribeUserData(symbol: String) {
    }

    fun ordersFlow(): Flow<Resource<List<ExchangeOrderBean>>> = orders

    /** The account's open orders of every pair. */
    fun fetchOrders() {
        viewModelScope.launch {
            orders.emit(Resource.Loading)
            orders.emit(runCatching {
                (if (isMargin) api.getMarginOrderList(null, "TRADING", null, null, 0, 100)
                else api.getOrderList(null, "TRADING", null, 0, 100)).require().orders.orEmpty()
            }.fold({ Resource.Success(it) }, { Resource.Error(it) }))
        }
    }

    fun refreshOrders() = fetchOrders()

    fun clearOrders() {
        orders.tryEmit(Resource.Success(emptyList()))
    }

    /**
     * Places an order: a LIMIT one with price and quantity, a MARKET buy with the quote amount, a
     * MARKET sell with the quantity. The balances and open orders are loaded again once it is placed.
     */
    fun createOrder(
        symbol: String, side: String?, type: String?, amount: String?, qty: String?, price: String?, couponId: String?
    ): Flow<Resource<ExchangeOrderBean>> = call {
        if (isMargin) api.createMarginOrder(symbol, side!!, type!!, amount, price, qty, couponId, 0).require()
        else api.createOrder(symbol, side!!, type!!, amount, price, qty, couponId, 0).require()
    }

    /** Cancels an order; the answer is the order cancelled. The balances and open orders are loaded again. */
    fun cancelOrder(order: ExchangeOrderBean): Flow<Resource<ExchangeOrderBean>> = call {
        (if (isMargin) api.cancelMarginOrder(order.id, order.symbol) else api.cancelOrder(order.id, order.symbol)).unwrap()
        order
    }

    /** Cancels the open orders of a pair, or of every pair when symbol is null. */
    fun cancelAllOrders(symbol: String?): Flow<Resource<Unit>> = call {
        (if (isMargin) api.cancelAllMarginOrders(symbol) else api.cancelAllOrders(symbol)).unwrap()
        Unit
    }

    private fun <T> call(block: suspend () -> T): Flow<Resource<T>> = flow {
        emit(Resource.Loading)
        val result = runCatching { block() }
        emit(result.fold({ Resource.Success(it) }, { Resource.Error(it) }))
        if (result.isSuccess) viewModelScope.launch { refreshAssets(); fetchOrders() }
    }
}
