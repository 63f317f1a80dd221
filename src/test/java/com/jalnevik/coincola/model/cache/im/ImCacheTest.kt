/*
 * Follows unread counting in ImCache. A message saved on an order makes hasUnread true only for
 * that order's coin, the completed-count listener reports each change, and markAllRead clears it.
 * Before that, the test attaches a bare ColaApplication to the Robolectric application context,
 * stores it in the static sInstance field, and opens the conversation database for one user. The
 * end of the test expects reset to reload the chats from the database with their read state and
 * messages.
 */
package com.jalnevik.coincola.model.cache.im

import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.bean.otc.order.AdTradeItemBean
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.model.db.otc.ConversationDatabase
import com.jalnevik.coincola.model.db.otc.MessageEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.content.ContextWrapper

@RunWith(RobolectricTestRunner::class)
class ImCacheTest {

    private fun trade(id: String, stage: Stage) = AdTradeItemBean().apply {
        this.id = id
        chat_id = "chat-$id"
        crypto_currency = "BTC"
        this.stage = stage
    }

    @Test
    fun unreadMessagesCountPerOrderTabUntilRead() = runBlocking {
        Utils.init(RuntimeEnvironment.getApplication())
        // The database opens through ColaApplication, whose start-up (SDKs and all) the test
        // skips: an instance on the test's application context stands in.
        val app = ColaApplication()
        // attachBaseContext is protected on ContextWrapper, so reflection is used to give the new
        // instance a working base context.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", android.content.Context::class.java)
            .apply { isAccessible = true }.invoke(app, RuntimeEnvironment.getApplication())
        // Setting the static sInstance field with a null receiver makes this instance the one
        // ColaApplication hands out.
        ColaApplication::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, app)
        ConversationDatabase.initSession("u1")
        val cache = ImCache.instance
        val completed = mutableListOf<Int>()
        // Every count the listener receives is appended, so the list shows the order of the
        // changes.
        cache.orderCounts.setOnCompletedCountListener { completed += it }

        cache.updateTradeList(listOf(trade("t1", Stage.BUYER_PAID)), true)
        // t2 is added through putOrders as a finished order, not through the trade list.
        cache.putOrders(listOf(trade("t2", Stage.FINISHED)))
        cache.save(MessageEntity().apply { uid = "m1"; conversationId = "t2"; content = "paid" })
        assertTrue(cache.hasUnread("BTC"))
        assertFalse(cache.hasUnread("ETH"))
        // The listener is expected to have fired twice: first with 0, then with 1 once the message
        // for t2 was saved.
        assertEquals(listOf(0, 1), completed)

        cache.markAllRead()
        assertFalse(cache.hasUnread())
        assertEquals(listOf(0, 1, 0), completed)
        // Only t1, which was set through updateTradeList, is in the trade list; t2 came from
        // putOrders.
        assertEquals(listOf("t1"), cache.getTradeList().map { it.id })

        // A new sign-in reads the stored chats back, after the writes still queued.
        cache.reset()
        // The reloaded conversation keeps its read state and its saved message, which requires the
        // earlier writes to have finished before reset reads them back.
        assertEquals(0, cache.getConversation("t2")!!.unreadCount)
        assertEquals(listOf("paid"), cache.loadMessages("t2", 0).map { it.content })
    }
}
