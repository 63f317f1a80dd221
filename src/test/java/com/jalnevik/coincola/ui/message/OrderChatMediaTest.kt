/*
 * Tests the order chat in OrderDetailActivity for a BUY trade between two new accounts, with `mia`
 * signed in and `max` as the other side. Trades come from OrderListEndpoints, and the chat
 * connection is RongIMClient's. Most tests create a trade, connect IM through ImRepository's token
 * refresh, and open the activity with the order detail fetched through RetrofitClient. Sent
 * messages are checked in the `max` inbox text. Incoming ones are posted over HTTP to the publish
 * endpoint under the app's base URL, and earlier history is seeded into ImCache. Rows are read by
 * measuring and laying out the list by hand, since Robolectric draws no frames.
 */
package com.jalnevik.coincola.ui.message

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.MaterialBean
import com.jalnevik.coincola.bean.otc.RawStage
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.OrderListEndpoints
import com.jalnevik.coincola.ui.common.ImageBrowseActivity
import com.jalnevik.coincola.ui.help.TradeAppealActivity
import com.jalnevik.coincola.ui.personal.MyPersonalActivity
import com.jalnevik.coincola.ui.personal.OtherPersonalActivity
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.OtcStageUtils
import com.jalnevik.coincola.waitFor
import io.rong.imlib.RongIMClient
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The order chat's messages beyond typed text, with mia buying from max: photos from the album and the camera, a failed message
 * resent from its row, the images, avatars and system-message links of the list; max's message arriving in the open
 * chat, the order lists told when the chat closes, and the IM connection renewed when its token is refused.
 */
@RunWith(RobolectricTestRunner::class)
class OrderChatMediaTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Set in users() before each test; the id getters below ask AccountEndpoints on every read
     * rather than storing the id.
     */
    private lateinit var mia: String
    private lateinit var max: String
    private val miaId get() = AccountEndpoints.id(mia)
    private val maxId get() = AccountEndpoints.id(max)

    @Before
    fun users() {
        // Waits on the app's "config" work before any account is made.
        AppTestEnv.awaitWork(app, "config")
        // Clears trades from earlier tests, so each test sees only the trade it creates.
        OrderListEndpoints.clear()
        mia = signUp("mia")
        max = signUp("max")
        signIn(mia)
    }

    /**
     * Runs every task queued on the main looper once, for checks that need pending work done
     * rather than polled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Creates a "BUY" trade of "100" USDT at "14.2" between the two accounts, in the given stage
     * and stamped now. It returns the trade's id, which is also the order id used below.
     */
    private fun trade(stage: String) = OrderListEndpoints.addTrade(miaId, maxId, "BUY", "USDT", "100", "14.2", stage, System.currentTimeMillis())

    private fun intent(id: String) = OrderDetailActivity.createIntent(app,
        runBlocking { RetrofitClient.instance.request { getOrderDetailByOrderId(id) }!!.getOrThrow() })

    private fun open(id: String): OrderDetailActivity =
        Robolectric.buildActivity(OrderDetailActivity::class.java, intent(id)).setup().get()

    private fun connect() {
        // Fetching a fresh IM token starts the connection, and the wait holds until RongIMClient
        // reports CONNECTED. Tests that skip this send while offline.
        ImRepository().refreshToken()
        waitFor { RongIMClient.getInstance().currentConnectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED }
    }

    /** The chat's rows, laid out as the next frame would. */
    private fun OrderDetailActivity.rows(): List<View> =
        findViewById<RecyclerView>(R.id.message_list).apply { measure(0, 0); layout(0, 0, 1080, 20000) }
            .let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /** How many images max's inbox holds (earlier tests' included). */
    private fun images() = inbox(maxId).split("RC:ImgMsg").size - 1

    @Test
    fun photosPickedFromTheAlbumGoOneMessageEachAndOpenInTheBrowser() {
        val id = trade("PLACED_ORDER")
        connect()
        val activity = open(id)
        val before = images()
        // Grants the media-read permission, so the album action goes straight to the picker.
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        activity.findViewById<View>(R.id.item_album).performClick()
        // The album action starts SelectMaterialActivity for a result. The test answers it with
        // two MaterialBean photos under SELECTED_PHOTOS_KEY.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(SelectMaterialActivity::class.java.name, picker.component!!.className)
        val photos = arrayListOf(MaterialBean("a.jpg", Uri.parse("content://media/external/images/media/71"), 0),
            MaterialBean("b.jpg", Uri.parse("content://media/external/images/media/72"), 0))
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(SelectMaterialActivity.SELECTED_PHOTOS_KEY, photos))
        // Two picked photos must give two image messages, counted against the baseline taken
        // before sending.
        waitFor { images() == before + 2 }

        // The second image opens the browser at its page.
        waitFor { activity.rows().count { it.findViewById<View>(R.id.iv_message_image) != null } == 2 }
        activity.rows().last().findViewById<View>(R.id.iv_message_image).performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(ImageBrowseActivity::class.java.name, browser.component!!.className)
        // image_position is zero-based, so the second of the two image rows opens the browser at
        // 1.
        assertEquals(1, browser.getIntExtra("image_position", -1))
    }

    @Test
    fun aPhotoTakenWithTheCameraIsSent() {
        val id = trade("PLACED_ORDER")
        connect()
        val activity = open(id)
        val before = images()
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.findViewById<View>(R.id.item_camera).performClick()
        // The camera action starts ACTION_IMAGE_CAPTURE for a result. It is answered with
        // RESULT_OK and an empty intent, and one image message is still expected.
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        waitFor { images() == before + 1 }
    }

    @Test
    fun aMessageThatFailedIsResentFromItsRow() {
        val id = trade("PLACED_ORDER")
        // Disconnecting before the send makes it fail, which leaves the failed marker on its row.
        RongIMClient.getInstance().disconnect()
        val activity = open(id)
        activity.findViewById<TextView>(R.id.et_input).text = "Sent twice"
        activity.findViewById<View>(R.id.tv_send).performClick()
        // singleOrNull keeps the wait from passing while the list holds anything other than the
        // one message.
        waitFor { activity.rows().singleOrNull()?.findViewById<View>(R.id.iv_message_failed)?.visibility == View.VISIBLE }

        connect()
        // Once connected again, tapping the failed marker resends the same message. It must reach
        // the inbox, and the marker must then turn GONE.
        activity.rows().single().findViewById<View>(R.id.iv_message_failed).performClick()
        waitFor { inbox(maxId).contains("Sent twice") }
        waitFor { activity.rows().single().findViewById<View>(R.id.iv_message_failed).visibility == View.GONE }
    }

    @Test
    fun theHistoryOpensProfilesFromAvatarsAndTheAppealOrTheRealNameInputFromLinks() {
        val id = trade("BUYER_PAID")
        // The chat as an earlier visit left it: a tip with two links, max's message and mia's reply.
        val cache = ImCache.instance
        // The conversation ties the order id to the chat id "chat" + id, the same id the
        // incoming-message test puts in its extra.
        cache.saveConversation(Conversation().apply { this.id = id; chatId = "chat$id" })
        var stored = 0
        // Three seeded messages: a system tip with two links, a received text, and one with
        // direction 1. Their createdAt values 1000, 1001 and 1002 fix the order of the rows.
        listOf(
            MessageEntity().apply { type = "system"; content = "<a href=\"cc://app.example/complain\">Appeal</a> or <a href=\"cc://app.example/collectRealName\">name</a>" },
            MessageEntity().apply { contentType = "text"; content = "Paid?" },
            MessageEntity().apply { contentType = "text"; content = "Yes"; direction = 1 },
        ).forEachIndexed { i, m ->
            m.conversationId = id; m.read = true; m.createdAt = 1000L + i
            // save reports completion through its callback, so stored counts finished saves and
            // the test waits for all three.
            cache.save(m) { stored++ }
        }
        waitFor { stored == 3 }
        val activity = open(id)
        waitFor { activity.rows().size == 3 }
        // The rows are destructured in the createdAt order of the seeded messages.
        val (tip, received, sent) = activity.rows()

        // The received message's avatar must open OtherPersonalActivity for the `max` id. The sent
        // message's avatar must open MyPersonalActivity.
        received.findViewById<View>(R.id.iv_message_avatar).performClick()
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(OtherPersonalActivity::class.java.name, it.component!!.className)
            assertEquals(maxId, it.getStringExtra("user_id"))
        }
        sent.findViewById<View>(R.id.iv_message_avatar).performClick()
        assertEquals(MyPersonalActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val system = tip.findViewById<TextView>(R.id.tv_message_system)
        // The test expects the appeal link at index 0 and the real-name link at index 1, the order
        // in which they appear in the tip.
        val links = (system.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        links[0].onClick(system)
        shadowOf(activity).nextStartedActivityForResult.intent.let {
            assertEquals(TradeAppealActivity::class.java.name, it.component!!.className)
            // The appeal is opened with role "BUYER", the signed-in side of this BUY trade.
            assertEquals("BUYER", it.getStringExtra("role"))
        }
        // The real-name link opens a dialog instead of an activity; its tip text is compared with
        // tip_ensure_seller_real_name.
        links[1].onClick(system)
        assertEquals(app.getString(R.string.tip_ensure_seller_real_name),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_tip).text.toString())
    }

    @Test
    fun aMessageFromTheOtherSideShowsInTheOpenChatAndStaysInItsHistory() {
        val id = trade("PLACED_ORDER")
        connect()
        val activity = open(id)
        // max's app names the chat in the message's extra, as ImSdkHub sends it.
        val content = JSONObject().put("content", "Money sent").put("extra", JSONObject().put("chat_id", "chat$id").toString())
        // Posts a form from the `max` id to the `mia` id with object name "RC:TxtMsg". The
        // response is closed at once, since only its side effect matters.
        OkHttpClient().newCall(Request.Builder().url(ActivityContentHelper.baseUrl() + "rongcloud/message/private/publish")
            .post(FormBody.Builder().add("fromUserId", maxId).add("toUserId", miaId).add("objectName", "RC:TxtMsg")
                .add("content", content.toString()).build()).build()).execute().close()
        waitFor { activity.rows().any { it.findViewById<TextView?>(R.id.tv_message_text)?.text?.toString() == "Money sent" } }
        // The message must also be stored in ImCache for this order, loaded from offset 0.
        waitFor { runBlocking { ImCache.instance.loadMessages(id, 0) }.any { it.content == "Money sent" } }
    }

    @Test
    fun theOtherSidesMoveComesAsASystemMessageAndRedrawsTheStage() {
        val id = trade("PLACED_ORDER")
        connect()
        val activity = open(id)
        // max cancels the order from his own app.
        OkHttpClient().newCall(Request.Builder().url(ActivityContentHelper.baseUrl() + "trade/$id/cancel").header("Authorization", "Bearer $max")
            .post(FormBody.Builder().add("reason", "Out of stock").build()).build()).execute().close()
        waitFor { activity.rows().any { it.findViewById<TextView?>(R.id.tv_message_system)?.text?.toString() == "Order $id: CLOSED" } }
        waitFor { activity.findViewById<TextView>(R.id.tv_stage).text == OtcStageUtils.getBuyerStageText(activity, RawStage.CLOSED) }
    }

    @Test
    fun closingTheChatTellsTheOrderListsToReload() {
        var told = 0
        // Counts every "broadcast_otc_order_change" broadcast the app sends from this point on.
        BroadcastUtils.register(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                told++
            }
        }, "broadcast_otc_order_change")
        // Takes the activity through its whole lifecycle to destroy. The idle() call then delivers
        // queued work, and exactly one broadcast is expected.
        Robolectric.buildActivity(OrderDetailActivity::class.java, intent(trade("PLACED_ORDER"))).setup().pause().stop().destroy()
        idle()
        assertEquals(1, told)
    }

    @Test
    fun aRefusedImTokenIsRenewedAndTheChatReconnects() {
        RongIMClient.getInstance().disconnect()
        val activity = open(trade("PLACED_ORDER"))
        // Connects with the token "expired" and ignores both callbacks. The test expects the app
        // to fetch a new token, reach CONNECTED and hide the connection status bar.
        RongIMClient.connect("expired", object : RongIMClient.ConnectCallback() {
            override fun onSuccess(userId: String) {}
            override fun onError(code: RongIMClient.ErrorCode) {}
        })
        waitFor {
            RongIMClient.getInstance().currentConnectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED &&
                activity.findViewById<View>(R.id.tv_connection_status).visibility == View.GONE
        }
    }
}
