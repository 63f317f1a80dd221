/*
 * Drives the order list screen's three tabs against trades seeded on the stub server. Before each
 * test, the server's trades are cleared and a fresh user is signed up and signed in. Trades are
 * seeded with stages and with times set back from one clock reading. Rows are read through list,
 * which switches the pager and polls the main looper until the tab's RecyclerView holds the
 * expected count. The tests cover grouping by stage with newest first, paging past the first page,
 * the filter screen's round trip through an activity result, and clearing unread chat from the
 * completed tab.
 */
package com.jalnevik.coincola.ui.order

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.ui.message.signIn as signInAs
import com.jalnevik.coincola.ui.message.signUp
import com.jalnevik.coincola.view.TitleView
import com.jalnevik.coincola.waitFor
import io.rong.imlib.RongIMClient
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import com.jalnevik.coincola.view.toast.CustomToast
import com.jalnevik.coincola.model.network.retrofit.request.OrderListRequest
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.OrderListEndpoints
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OrderListActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Every trade time is taken from this one reading, so minutesAgo alone fixes the order: a
     * trade 1 minute ago is newer than one 3 minutes ago.
     */
    private val now = System.currentTimeMillis()
    private lateinit var u1: String

    @Before
    fun signIn() {
        OrderListEndpoints.clear()
        u1 = AccountEndpoints.id(signUp("ulla").also { signInAs(it) })
    }

    /**
     * The time is now minus minutesAgo × 60,000 ms, so minutesAgo 3 gives now − 180,000. Peer and
     * price are the same for every trade, so the amount alone tells the rows apart.
     */
    private fun trade(side: String, amount: String, stage: String, minutesAgo: Long, user: String = u1) =
        OrderListEndpoints.addTrade(user, "peer", side, "USDT", amount, "1", stage, now - minutesAgo * 60_000)

    private fun open() = Robolectric.buildActivity(OrderListActivity::class.java).setup().get()

    /** The tab's list once its rows arrive from the stand-in (count rows, or any when null). */
    private fun OrderListActivity.list(tab: Int, count: Int? = null): RecyclerView {
        findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.view_pager).currentItem = tab
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // ViewPager2's FragmentStateAdapter tags each page fragment with "f" plus its item id,
            // here the position, so f0, f1 and f2 find the three tabs.
            val view = supportFragmentManager.findFragmentByTag("f$tab")?.view?.findViewById<RecyclerView>(R.id.recycler_view)
            val n = view?.adapter?.itemCount ?: 0
            // The list is measured and laid out so that its children exist for texts to read. A
            // 5000 px height gives room for the few rows these tests check.
            if (view != null && (if (count == null) n > 0 else n == count)) return view.also { it.measure(0, 0); it.layout(0, 0, 1000, 5000) }
            // Gives up after ten seconds and reports the row count seen, so a wrong count fails
            // instead of hanging.
            check(System.currentTimeMillis() < deadline) { "tab $tab has $n rows" }
            Thread.sleep(20)
        }
    }

    /**
     * Reads only the attached children, which after list's layout are the rows on screen.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun eachTabListsTheUsersOrdersOfItsStagesNewestFirst() {
        // Tab 0 should hold PLACED_ORDER and BUYER_PAID, tab 1 CLOSED and EXPIRED, and tab 2
        // FINISHED and SELLER_CONFIRMED, each newest first. BUYER_PAID (1 min ago) beats
        // PLACED_ORDER (3 min ago), so 200 comes before 100. The trade of user u2 must appear on
        // no tab.
        trade("BUY", "100", "PLACED_ORDER", 3)
        trade("SELL", "200", "BUYER_PAID", 1)
        trade("BUY", "300", "CLOSED", 5)
        trade("SELL", "400", "EXPIRED", 4)
        trade("BUY", "500", "FINISHED", 7)
        trade("BUY", "600", "SELLER_CONFIRMED", 6)
        trade("BUY", "700", "PLACED_ORDER", 2, user = "u2")
        val activity = open()

        assertEquals(listOf("200 USD", "100 USD"), activity.list(0, 2).texts(R.id.tv_amount))
        assertEquals(listOf("Sell USDT", "Buy USDT"), activity.list(0).texts(R.id.tv_type))
        assertEquals(listOf("400 USD", "300 USD"), activity.list(1, 2).texts(R.id.tv_amount))
        assertEquals(listOf("600 USD", "500 USD"), activity.list(2, 2).texts(R.id.tv_amount))
    }

    @Test
    fun moreOrdersLoadAPageAtATime() {
        // Trade $1 is the newest. The first load shows LIMIT rows, and the load-more call must
        // bring the total to all 55.
        for (i in 1..55) trade("BUY", "$i", "FINISHED", i.toLong())
        val activity = open()
        activity.list(2, OrderListFragment.LIMIT)

        val refresh = activity.supportFragmentManager.findFragmentByTag("f2")!!.requireView()
            .findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        // What the layout does when the user pulls past the last row.
        val loadMore = SmartRefreshLayout::class.java.getDeclaredField("mLoadMoreListener").apply { isAccessible = true }
        (loadMore.get(refresh) as OnLoadMoreListener).onLoadMore(refresh)
        activity.list(2, 55)
    }

    @Test
    fun theFiltersReturnARequestThatReloadsTheList() {
        trade("BUY", "100", "CLOSED", 2)
        trade("SELL", "300", "CLOSED", 1)
        trade("SELL", "50", "EXPIRED", 3)
        val activity = open()
        // Tab 1 starts with three rows: two CLOSED and one EXPIRED.
        activity.list(1, 3)

        activity.supportFragmentManager.findFragmentByTag("f1")!!.requireView().findViewById<TextView>(R.id.filter_view).performClick()
        // The filter screen is started for a result, so its intent comes from the for-result queue
        // and is reused later to deliver the answer.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(OrderListFiltersActivity::class.java.name, asked.component!!.className)
        val filters = Robolectric.buildActivity(OrderListFiltersActivity::class.java, asked).setup().get()
        filters.findViewById<TextView>(R.id.rb_sell).performClick()
        // A minimum of 200 against a maximum of 100 sets up the invalid range.
        filters.findViewById<TextView>(R.id.et_min_amount).text = "200"
        filters.findViewById<TextView>(R.id.et_max_amount).text = "100"
        CustomToast.cancelAll() // what an earlier test left in the shared toast queue
        filters.findViewById<TextView>(R.id.btn_confirm).performClick()
        // A minimum above the maximum is refused with a word, and the screen stays.
        assertEquals(app.getString(R.string.otc_order_filter_amount_range_error),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message).text.toString())
        assertFalse(filters.isFinishing)

        // With sell only and a range of 200 to 1000, confirm succeeds and the screen returns a
        // request.
        filters.findViewById<TextView>(R.id.et_max_amount).text = "1000"
        filters.findViewById<TextView>(R.id.btn_confirm).performClick()
        val result = shadowOf(filters).resultIntent
        val request = result.getParcelableExtra<OrderListRequest>(OrderListFiltersActivity.ORDER_LIST_REQUEST_KEY)!!
        assertEquals(listOf("SELL", "200", "1000"), listOf(request.type, request.minAmount, request.maxAmount))

        // Delivering the result reloads tab 1. Only the SELL trade of 300 lies within 200 to 1000;
        // the sell of 50 is below the range and the buy is excluded, so one row remains.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, result)
        assertEquals(listOf("300 USD"), activity.list(1, 1).texts(R.id.tv_amount))
    }

    @Test
    fun readAllOnTheCompletedTabClearsAFinishedOrdersUnreadMessage() {
        // The signed-in user is the buyer, and the second account is the other party who sends the
        // message.
        val ann = signUp("ann").also { signInAs(it) }
        val pat = signUp("pat")
        val id = OrderListEndpoints.addTrade(AccountEndpoints.id(ann), AccountEndpoints.id(pat), "BUY", "USDT", "9", "1", "FINISHED", now)
        open().list(2, 1)
        ImRepository().refreshToken()
        // The message is published only after the IM client reports CONNECTED, so the wait covers
        // the connection made by refreshToken.
        waitFor { RongIMClient.getInstance().currentConnectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED }
        // chat_id is "chat" followed by the trade id, which links the message to this order.
        val content = JSONObject().put("content", "Thanks").put("extra", JSONObject().put("chat_id", "chat$id").toString())
        // Posts through the stub server's publish endpoint as a text message from the other party
        // to the signed-in user.
        OkHttpClient().newCall(Request.Builder().url(ActivityContentHelper.baseUrl() + "rongcloud/message/private/publish")
            .post(FormBody.Builder().add("fromUserId", AccountEndpoints.id(pat)).add("toUserId", AccountEndpoints.id(ann)).add("objectName", "RC:TxtMsg")
                .add("content", content.toString()).build()).build()).execute().close()
        // Continues only once the IM cache has recorded the message as unread.
        waitFor { ImCache.instance.hasUnread() }

        val activity = open()
        activity.list(2, 1)
        // The title's right-hand text is the read-all control, and it must be enabled while an
        // unread message exists.
        val readAll = activity.findViewById<TitleView>(R.id.title_view).titleRightText
        assertTrue(readAll.isEnabled)
        readAll.performClick()
        // The check follows the click directly, so marking all as read must update the cache
        // synchronously.
        assertFalse(ImCache.instance.hasUnread())
        // Ends the IM connection opened above so it does not carry into later tests.
        RongIMClient.getInstance().disconnect()
    }
}
