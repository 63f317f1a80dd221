package com.jalnevik.coincola.model.cache.im

/**
 * The counts ImCache keeps about orders and chats, and the listeners told when they change. A
 * listener is told the current count when it is set, then each change, on a background thread.
 */
class OrderCounts internal constructor() {

    private var ongoing = 0
    private var unreadOrders = 0
    private var unreadMessages = 0
    private var unreadTrades = 0
    private var completed = 0
    private var cancelled = 0

    private var countListener: ImCountListener? = null
    private var unreadMessagesListener: ((Int) -> Unit)? = null
    private var unreadTradeListener: ((Int) -> Unit)? = null
    private var completedCountListener: ((Int) -> Unit)? = null
    private var cancelledCountListener: ((Int) -> Unit)? = null

    /**
     * The ongoing orders and the orders with unread messages.
     */
    @Synchronized
    fun setCountListener(listener: ImCountListener?) {
        countListener = listener
        listener?.onOrderCountChanged(ongoing)
        listener?.onOrderUnreadChanged(unreadOrders)
    }

    /**
     * The unread messages of ad chats (chats without an order).
     */
    @Synchronized
    fun setUnreadMessagesListener(listener: ((Int) -> Unit)?) {
        unreadMessagesListener = listener
        listener?.invoke(unreadMessages)
    }

    /**
     * The ongoing orders with unread messages.
     */
    @Synchronized
    fun setUnreadTradeListener(listener: ((Int) -> Unit)?) {
        unreadTradeListener = listener
        listener?.invoke(unreadTrades)
    }

    /**
     * The completed orders with unread messages.
     */
    @Synchronized
    fun setOnCompletedCountListener(listener: ((Int) -> Unit)?) {
        completedCountListener = listener
        listener?.invoke(completed)
    }

    /**
     * The cancelled orders with unread messages.
     */
    @Synchronized
    fun setOnCancelledCountListener(listener: ((Int) -> Unit)?) {
        cancelledCountListener = listener
        listener?.invoke(cancelled)
    }

    @Synchronized
    internal fun update(
        ongoing: Int, unreadOrders: Int, unreadMessages: Int, unreadTrades: Int, completed: Int, cancelled: Int
    ) {
        if (ongoing != this.ongoing) countListener?.onOrderCountChanged(ongoing)
        if (unreadOrders != this.unreadOrders) countListener?.onOrderUnreadChanged(unreadOrders)
        if (unreadMessages != this.unreadMessages) unreadMessagesListener?.invoke(unreadMessages)
        if (unreadTrades != this.unreadTrades) unreadTradeListener?.invoke(unreadTrades)
        if (completed != this.completed) completedCountListener?.invoke(completed)
        if (cancelled != this.cancelled) cancelledCountListener?.invoke(cancelled)
        this.ongoing = ongoing
        this.unreadOrders = unreadOrders
        this.unreadMessages = unreadMessages
        this.unreadTrades = unreadTrades
        this.completed = completed
        this.cancelled = cancelled
    }
}
