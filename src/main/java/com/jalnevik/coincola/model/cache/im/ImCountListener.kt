package com.jalnevik.coincola.model.cache.im

/**
 * Told the order counts the main screen shows.
 */
interface ImCountListener {

    /**
     * The number of orders with unread messages.
     */
    fun onOrderUnreadChanged(count: Int)

    /**
     * The number of ongoing orders.
     */
    fun onOrderCountChanged(count: Int)
}
