/*
 * Loads orders page by page, with the paging state held in offset. queryOrders resets offset to 0,
 * and refreshOrders continues from it. Both go through load, which posts a page to its target and
 * advances offset by the rows received. cancelOrder and cancelOrders share cancel: it shows
 * loading, runs the request, posts any failure to toastError, then reloads the first page with the
 * last filter used.
 */
package com.jalnevik.coincola.ui.exchange.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevik.coincola.bean.exchange.ExchangeOrderBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.require
import com.jalnevik.coincola.model.repository.unwrap
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The orders of one account (EXCHANGE or MARGIN) page by page, and their cancelling.
 */
class EntrustViewModel : ViewModel() {

    /**
     * The defaults are the exchange account, open (TRADING) orders and user-placed orders.
     * orderSource is sent only on the MARGIN call. A null symbol or startTime is passed on to the
     * API as null.
     */
    class FilterParam {
        var businessType: String = "EXCHANGE"
        var status: String = "TRADING"
        var orderSource: String = "USER"
        var symbol: String? = null
        var startTime: Long? = null
    }

    val orders = MutableLiveData<List<ExchangeOrderBean>>()
    val moreOrders = MutableLiveData<List<ExchangeOrderBean>>()
    val noMoreData = MutableLiveData<Boolean>()
    val orderError = MutableLiveData<Throwable>()
    val toastError = MutableLiveData<Throwable>()
    val loading = MutableLiveData<Boolean>()

    /**
     * The filter of the latest load, reused by cancel to reload.
     */
    private var lastFilter: FilterParam? = null
    /**
     * The index of the next row to ask for. Only a successful page moves it.
     */
    private var offset = 0
    private var pending: Job? = null

    /** The first page; posts orders. */
    fun queryOrders(filter: FilterParam) {
        offset = 0
        load(filter, orders)
    }

    /** The page after the rows loaded; posts moreOrders. */
    fun refreshOrders(filter: FilterParam) = load(filter, moreOrders)

    private fun load(filter: FilterParam, target: MutableLiveData<List<ExchangeOrderBean>>) {
        lastFilter = filter
        // Read before launching. The success handler adds to this value, so the request and the
        // new offset agree on where the page starts.
        val from = offset
        // A newer query replaces the one still under way, so its older answer can't land last.
        pending?.cancel()
        // A cancelled job posts nothing and leaves offset as it was.
        pending = viewModelScope.launch {
            val api = RetrofitClient.instance.exchangeKTApi
            val result = RetrofitClient.instance.execute {
                if (filter.businessType == "MARGIN") {
                    api.getMarginOrderList(filter.symbol, filter.status, filter.orderSource, filter.startTime, from, LIMIT).require()
                } else {
                    api.getOrderList(filter.symbol, filter.status, filter.startTime, from, LIMIT).require()
                }
            } ?: return@launch
            result.onSuccess { page ->
                val list = page.orders ?: emptyList()
                // For example, from 20 with 20 rows and a total of 45, offset becomes 40 and
                // noMoreData is false. A next page of 5 gives 45, and noMoreData becomes true.
                offset = from + list.size
                target.value = list
                // An empty page leaves offset unchanged and reports no more data only when offset
                // has already reached total.
                noMoreData.value = offset >= page.total
            }.onFailure { orderError.value = it }
        }
    }

    fun cancelOrder(id: String, symbol: String, businessType: String) = cancel {
        val api = RetrofitClient.instance.exchangeKTApi
        if (businessType == "MARGIN") api.cancelMarginOrder(id, symbol).unwrap() else api.cancelOrder(id, symbol).unwrap()
    }

    /** Cancels every open order of the account, or of one symbol. */
    fun cancelOrders(symbol: String?, businessType: String) = cancel {
        val api = RetrofitClient.instance.exchangeKTApi
        if (businessType == "MARGIN") api.cancelAllMarginOrders(symbol).unwrap() else api.cancelAllOrders(symbol).unwrap()
    }

    /** Runs a cancel under the loading dialog, then reloads the first page. */
    private fun cancel(block: suspend () -> Unit?) {
        // Set before the launch, so the dialog shows at once. It is cleared after execute returns,
        // whatever the outcome.
        loading.value = true
        viewModelScope.launch {
            val result = RetrofitClient.instance.execute { block() }
            loading.value = false
            result?.onFailure { toastError.value = it }
            // The list is reloaded even when the cancel fails. If no query has run yet, nothing is
            // reloaded. queryOrders resets offset and replaces any load still under way.
            lastFilter?.let { queryOrders(it) }
        }
    }

    companion object {
        /**
         * The page size, also the largest number of rows one load can add to offset.
         */
        private const val LIMIT = 20
    }
}
