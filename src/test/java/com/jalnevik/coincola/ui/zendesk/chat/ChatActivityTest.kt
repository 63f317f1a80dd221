package com.jalnevik.coincola.ui.zendesk.chat

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.waitFor
import storage.VisitorInfoStore
import com.jalnevik.coincola.utils.UrlRouter
import com.zopim.android.sdk.api.ZopimChatApi
import com.zopim.android.sdk.model.items.ChatMsgVisitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    @Test
    fun aGuestNamesThemselvesFirstAndThenChats() {
        val host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        UrlRouter.open(host, "cc://app.example/customerService")
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        val fragments = activity.supportFragmentManager
        assertTrue(fragments.findFragmentById(R.id.fragment_container) is SetVisitorInfoFragment)

        activity.findViewById<EditText>(R.id.visitor_info_edit).setText("Ann ann@example.com")
        activity.findViewById<View>(R.id.submit_button).performClick()
        waitFor(30_000) { fragments.findFragmentById(R.id.fragment_container) !is SetVisitorInfoFragment }
        assertEquals("Ann ann@example.com", VisitorInfoStore.getVisitorInfo())

        activity.findViewById<EditText>(R.id.input_edit).setText("Where is my deposit?")
        activity.findViewById<View>(R.id.send_button).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.message_list)
        waitFor(30_000) { (list.adapter?.itemCount ?: 0) > 0 }
        val sent = ZopimChatApi.getDataSource().chatLog.values.filterIsInstance<ChatMsgVisitor>().map { it.message }
        assertEquals(listOf("Where is my deposit?"), sent)
    }
}
