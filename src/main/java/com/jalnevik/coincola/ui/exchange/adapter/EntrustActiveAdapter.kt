package com.jalnevik.coincola.ui.exchange.adapter

import com.jalnevik.coincola.bean.exchange.ExchangeOrderBean

/**
 * The open orders under the trade page, newest first; filterBySymbol shows one pair's only (null:
 * every pair). Rows are EntrustOrderAdapter's.
 */
class EntrustActiveAdapter : EntrustOrderAdapter() {

    private val all = ArrayList<ExchangeOrderBean>()
    private var symbol: String? = null

    fun filterBySymbol(symbol: String?) {
        this.symbol = symbol
        showOrders()
    }

    fun setOrders(orders: List<ExchangeOrderBean>) {
        all.clear()
        all.addAll(orders)
        showOrders()
    }

    fun addOrder(order: ExchangeOrderBean) {
        all.add(0, order)
        showOrders()
    }

    fun removeById(id: String) {
        all.removeAll { it.id == id }
        showOrders()
    }

    override fun clear() = setOrders(emptyList())

    private fun showOrders() = setData(all.filter { symbol == null || it.symbol == symbol })
}
