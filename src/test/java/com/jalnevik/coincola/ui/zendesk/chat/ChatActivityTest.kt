package com.jalnevik.coincola.ui.zendesk.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.waitFor
import storage.VisitorInfoStore
import com.jalnevik.coincola.utils.UrlRouter
import com.zopim.android.sdk.api.ZopimChatApi
import com.zopim.android.sdk.model.items.ChatMsgVisitor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    @After
    fun offDuty() {
        System.clearProperty("zopim.agents_online")
    }

    @Test
    fun aGuestNamesThemselvesFirstAndThenChatsWithTheAgentOnDutyUntilTheChatEnds() {
        System.setProperty("zopim.agents_online", "true")
        val host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        UrlRouter.open(host, "cc://app.example/customerService")
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().visible().get()
        val fragments = activity.supportFragmentManager
        assertTrue(fragments.findFragmentById(R.id.fragment_container) is SetVisitorInfoFragment)

        activity.findViewById<EditText>(R.id.visitor_info_edit).setText("Ann ann@example.com")
        activity.findViewById<View>(R.id.submit_button).performClick()
        // The agent is on duty: no offline page covers the chat.
        waitFor(30_000) { fragments.findFragmentById(R.id.fragment_container) == null }
        assertEquals("Ann ann@example.com", VisitorInfoStore.getVisitorInfo())

        activity.findViewById<EditText>(R.id.input_edit).setText("Where is my deposit?")
        activity.findViewById<View>(R.id.send_button).performClick()
        val image = File(activity.cacheDir, "receipt.png")
        image.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.findViewById<View>(R.id.pick_image_button).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("image_uri", Uri.fromFile(image)))
        val sent = ZopimChatApi.getDataSource().chatLog.values.filterIsInstance<ChatMsgVisitor>()
        assertEquals("Where is my deposit?", sent[0].message)
        val list = activity.findViewById<RecyclerView>(R.id.message_list)
        waitFor(30_000) {
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_text).text.toString() }
                .takeLast(2) == listOf("Where is my deposit?", sent[1].file.name)
        }

        activity.findViewById<TextView>(R.id.title_right_text).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        assertTrue(activity.isFinishing)
        assertTrue(ZopimChatApi.resume(activity).hasEnded())
    }
}
