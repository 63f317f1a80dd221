package com.jalnevik.coincola.event

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.bean.otc.notification.NotificationBean
import com.jalnevik.coincola.utils.BroadcastUtils
import io.rong.imlib.RongIMClient
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventBusTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val http = OkHttpClient()

    private fun post(path: String, vararg fields: Pair<String, String>): JSONObject {
        val form = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url(ActivityContentHelper.baseUrl() + path).post(form).build()
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()).getJSONObject("data") }
    }

    @Test
    fun messageFromTheOtherSideBecomesTheInAppBanner() {
        val banners = mutableListOf<NotificationBean>()
        val statuses = mutableListOf<Int>()
        BroadcastUtils.register(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Any broadcast other than a message counts as a status change, since the receiver
                // is registered for just these two actions; a missing status reads as -1.
                if (intent.action == EventBus.ACTION_MESSAGE_RECEIVED) banners += intent.getParcelableExtra<NotificationBean>("NotificationBean")!!
                else statuses += intent.getIntExtra("connection_status", -1)
            }
        }, EventBus.ACTION_MESSAGE_RECEIVED, EventBus.ACTION_CONNECTION_STATUS_CHANGED)

        // The connect callbacks do nothing, so the connection is observed only through the status
        // broadcasts.
        RongIMClient.connect(post("im/user/token", "user_id" to "buyer1").getString("token"), object : RongIMClient.ConnectCallback() {
            override fun onSuccess(userId: String) {}
            override fun onError(code: RongIMClient.ErrorCode) {}
        })
        post("rongcloud/message/private/publish", "fromUserId" to "seller9", "toUserId" to "buyer1",
            "objectName" to "RC:TxtMsg", "content" to """{"content":"Paid, please release"}""")
        val deadline = System.currentTimeMillis() + 10_000
        while (banners.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        // Only the last status is checked, so statuses broadcast before it are not constrained.
        assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED.ordinal, statuses.last())
        // single() also fails if the one message produced more than one banner.
        val banner = banners.single()
        assertEquals("Paid, please release", banner.content)
        // The banner's redirect is expected to carry the sender's user id as chat_id.
        assertEquals("cc://app.example/otc/order?chat_id=seller9", banner.redirect)
    }
}
