package com.jalnevik.coincola.model.cache.im

import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.bean.otc.order.AdTradeItemBean
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.ConversationDao
import com.jalnevik.coincola.model.db.otc.ConversationDatabase
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.sdk.ErrorReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import session.UserSession
import java.util.concurrent.ConcurrentHashMap

/**
 * The signed-in user's chats: the conversations (one per order, keyed by the trade id, or one per
 * ad chat) and their messages in conversation.db, with the conversations mirrored in memory so
 * unread state can be read at once, and the order lists the order screens load. Writes change the
 * mirror at once and the database in the background; each change recounts orderCounts. The
 * mirror is read from the database on first use after sign-in.
 */
class ImCache private constructor() {

    /**
     * One thread and one lock, so the writes reach the database in the order they were made (a
     * message after its conversation) and a read of the conversations waits for those made before.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    private val lock = Mutex()

    private val conversations = ConcurrentHashMap<String, Conversation>()

    private val ongoingTrades = ArrayList<AdTradeItemBean>()

    @Volatile
    private var loading: Deferred<Unit>? = null

    val orderCounts = OrderCounts()

    private val dao: ConversationDao
        get() = ConversationDatabase.run { initSession(UserSession.getInstance().userId); getDatabase() }.getConversationDao()

    /**
     * Reads the conversations once per sign-in; a failed read (no session yet) is tried again on
     * the next use.
     */
    @Synchronized
    private fun load(): Deferred<Unit> = loading ?: scope.async {
        try {
            lock.withLock { dao.getConversations() }.forEach { conversations.putIfAbsent(it.id, it) }
            recount()
        } catch (e: Exception) {
            Logger.e(TAG, "load conversations failed: %s", e.message)
            synchronized(this@ImCache) { loading = null }
        }
    }.also { loading = it }

    /**
     * Runs block on the database, then done on the main thread when block succeeded.
     */
    private fun write(done: (() -> Unit)? = null, block: suspend ConversationDao.() -> Unit) {
        load()
        scope.launch {
            try {
                lock.withLock { dao.block() }
            } catch (e: Exception) {
                ErrorReporter.report(e)
                return@launch
            }
            if (done != null) withContext(Dispatchers.Main) { done() }
        }
    }

    suspend fun getConversation(chatId: String): Conversation? {
        load().await()
        // An order's conversation is kept under the trade id, an ad chat's under its chat id.
        return conversations[chatId] ?: conversations.values.firstOrNull { it.chatId == chatId }
    }

    /**
     * Keeps the conversation and, once it is stored, calls callback with it on the main thread.
     */
    fun saveConversation(conversation: Conversation, callback: ((Conversation) -> Unit)? = null) {
        conversations[conversation.id] = conversation
        recount()
        write(callback?.let { { it(conversation) } }) { saveConversation(conversation) }
    }

    /**
     * Drops the conversation with its messages.
     */
    fun removeConversation(conversation: Conversation) {
        conversations.remove(conversation.id)
        recount()
        write {
            deleteMessages(conversation.id)
            deleteConversation(conversation)
        }
    }

    /**
     * One page (PAGE_SIZE messages, page 0 the newest) of a conversation's messages, oldest first.
     */
    suspend fun loadMessages(conversationId: String, page: Int): List<MessageEntity> =
        dao.getMessages(conversationId, PAGE_SIZE, page * PAGE_SIZE).reversed()

    /**
     * Marks the conversations read.
     */
    fun clearUnread(vararg conversationIds: String) {
        conversationIds.forEach { conversations[it]?.unreadCount = 0 }
        recount()
        val ids = conversationIds.toList()
        write {
            clearUnread(ids)
            markMessagesRead(ids)
        }
    }

    /**
     * Stores a message; an unread one adds to its conversation's unread count. Once it is stored
     * (and has its id), callback is called with it on the main thread.
     */
    fun save(message: MessageEntity, callback: ((MessageEntity) -> Unit)? = null) {
        val conversation = conversations[message.conversationId]
        if (!message.read && conversation != null) {
            conversation.unreadCount++
            recount()
        }
        write(callback?.let { { it(message) } }) {
            message.id = insertMessage(message)
            if (!message.read && conversation != null) saveConversation(conversation)
        }
    }

    fun updateMessage(message: MessageEntity) {
        write { updateMessage(message) }
    }

    /**
     * Takes in a page of ongoing orders: replace starts the list over, otherwise the page's orders
     * replace or join those held. Each order's conversation is stored and its unread count set on
     * the order.
     */
    fun updateTradeList(trades: List<AdTradeItemBean>, replace: Boolean) {
        synchronized(ongoingTrades) {
            if (replace) ongoingTrades.clear()
            trades.forEach { trade ->
                val at = ongoingTrades.indexOfFirst { it.id == trade.id }
                if (at >= 0) ongoingTrades[at] = trade else ongoingTrades.add(trade)
            }
        }
        putOrders(trades)
    }

    /**
     * The ongoing orders held, in the order they came.
     */
    fun getTradeList(): List<AdTradeItemBean> = synchronized(ongoingTrades) { ArrayList(ongoingTrades) }

    /**
     * Stores the conversation of each order (completed and cancelled ones too) and sets its unread
     * count on the order.
     */
    fun putOrders(trades: List<AdTradeItemBean>) {
        val changed = trades.filter { it.id != null }.map { trade ->
            val conversation = conversations.getOrPut(trade.id) { Conversation().apply { id = trade.id } }
            copyTrade(trade, conversation)
            trade.unread_count = conversation.unreadCount
            conversation
        }
        recount()
        write { changed.forEach { saveConversation(it) } }
    }

    /**
     * Whether any order (of the coin, when one is given; "ALL" is every coin) has unread messages.
     */
    fun hasUnread(coin: String? = null): Boolean = orders(coin).any { it.unreadCount > 0 }

    /**
     * Marks every order (of the coin, when one is given) read.
     */
    fun markAllRead(coin: String? = null) {
        clearUnread(*orders(coin).map { it.id }.toTypedArray())
    }

    /**
     * Forgets the user's chats, e.g. on sign-out; the next use reads the next user's.
     */
    fun reset() {
        synchronized(this) { loading = null }
        conversations.clear()
        synchronized(ongoingTrades) { ongoingTrades.clear() }
        recount()
    }

    private fun orders(coin: String?): List<Conversation> = conversations.values.filter {
        it.stage != null && it.stage != Stage.NONE && (coin == null || coin == "ALL" || it.cryptoCurrency == coin)
    }

    private fun recount() {
        val all = conversations.values.toList()
        val ongoingIds = getTradeList().map { it.id }.toSet()
        val unread = all.filter { it.unreadCount > 0 }
        orderCounts.update(
            ongoing = ongoingIds.size,
            unreadOrders = unread.count { it.stage != null && it.stage != Stage.NONE },
            unreadMessages = unread.filter { it.stage == null || it.stage == Stage.NONE }.sumOf { it.unreadCount },
            unreadTrades = unread.count { it.id in ongoingIds },
            completed = unread.count { it.stage in COMPLETED },
            cancelled = unread.count { it.stage in CANCELLED }
        )
    }

    /**
     * The order's details onto its conversation; the peer is the side the signed-in user is not.
     */
    private fun copyTrade(trade: AdTradeItemBean, conversation: Conversation) {
        conversation.chatId = trade.chat_id
        conversation.created = trade.created
        conversation.stage = trade.stage
        conversation.rawStage = trade.raw_stage
        conversation.groupId = trade.group_id
        conversation.advertiserId = trade.advertiser_id
        conversation.advertisementType = trade.advertisement_type
        conversation.cryptoCurrency = trade.crypto_currency
        conversation.currency = trade.currency
        conversation.price = trade.price?.toPlainString()
        conversation.quantity = trade.quantity?.toPlainString()
        conversation.amount = trade.amount?.toPlainString()
        conversation.paymentProviders = trade.payment_providers
        val buying = trade.buyer?.id == UserSession.getInstance().userId
        val peer = if (buying) trade.seller else trade.buyer
        conversation.side = if (buying) "BUY" else "SELL"
        conversation.userId = peer?.id
        conversation.userName = peer?.name
        conversation.userAvatar = peer?.avatar
    }

    companion object {
        private const val TAG = "cc-im"
        private const val PAGE_SIZE = 20
        private val COMPLETED = setOf(Stage.SELLER_CONFIRMED, Stage.BUYER_COMMENTED, Stage.SELLER_COMMENTED, Stage.FINISHED)
        private val CANCELLED = setOf(Stage.CLOSED, Stage.PAID_CLOSED, Stage.EXPIRED)

        @JvmStatic
        val instance: ImCache by lazy { ImCache() }
    }
}
