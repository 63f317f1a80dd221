/*
 * Builds MessageEntity rows, feeds them to a MessageAdapter attached to a RecyclerView, and checks
 * each row's view type, side, failed mark, text and image list. It also checks that a system tip's
 * link reaches the handler registered with setTypeHandler. The list is measured and laid out only
 * after all messages are added, so every row exists as a child view when the assertions read them.
 */
package com.jalnevik.coincola.ui.message.adapter

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.db.otc.MessageEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The order chat's rows: system tips with their links, and each party's text and image bubbles on their side. */
@RunWith(RobolectricTestRunner::class)
class MessageAdapterTest {

    /**
     * direction is 0 for the received rows here and 1 for the sent one. state goes to sendState,
     * and the sent row with 2 is the one asserted to show its failed mark.
     */
    private fun message(id: Long, type: String, contentType: String, direction: Int, content: String, state: Int = 0) =
        MessageEntity().apply {
            this.id = id
            this.type = type
            this.contentType = contentType
            this.direction = direction
            this.content = content
            sendState = state
        }

    @Test
    fun eachMessageGetsTheRowOfItsKindAndSide() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = MessageAdapter(MessageHolderFactory(activity))
        val links = mutableListOf<String>()
        // Records each link click as url@position, so one string checks both the link and the row.
        adapter.setTypeHandler(MessageAdapter.TYPE_SYSTEM) { _, url, position -> links += "$url@$position" }
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }

        adapter.addMessage(message(1, "system", "text", 0, "Paid? <a href=\"cc://app.example/complain\">Appeal</a>"))
        // A system tip alone does not count: hasMessages stays false until a private message is
        // added.
        assertFalse(adapter.hasMessages())
        adapter.addMessages(listOf(message(2, "private", "text", 0, "hello")))
        adapter.addMessage(message(3, "private", "text", 1, "sent", state = 2), true)
        adapter.addMessage(message(4, "private", "image", 0, "{\"remote_uri\":\"http://localhost/a.png\"}"))
        assertTrue(adapter.hasMessages())
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)

        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // The rows come out as messages 2, 1, 3, 4: the batch given to addMessages sits above the
        // earlier system tip.
        assertEquals(listOf(MessageAdapter.TYPE_TEXT_RECEIVED, MessageAdapter.TYPE_SYSTEM, MessageAdapter.TYPE_TEXT_SENT,
            MessageAdapter.TYPE_IMAGE_RECEIVED), rows.map { list.getChildViewHolder(it).itemViewType })
        // The user's own bubble sits on the right, avatar last, and shows that it failed.
        assertEquals(listOf(R.id.iv_message_avatar, R.id.iv_message_failed), listOf(rows[0], rows[2]).map { (it as ViewGroup).getChildAt(0).id })
        // Only the sent message, with sendState 2, shows its failed mark.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(rows[0], rows[2]).map { it.findViewById<View>(R.id.iv_message_failed).visibility })
        assertEquals("hello", rows[0].findViewById<TextView>(R.id.tv_message_text).text.toString())
        // The image row's JSON content yields its remote_uri, paired with message id 4.
        assertEquals(listOf(4L to "http://localhost/a.png"), adapter.getImages().map { it.message_id to it.remoteUri.toString() })

        val tip = rows[1].findViewById<TextView>(R.id.tv_message_system).text as Spanned
        // Clicks the tip's only ClickableSpan. The handler receives the href and the row's
        // position, 1.
        tip.getSpans(0, tip.length, ClickableSpan::class.java).single().onClick(rows[1])
        assertEquals(listOf("cc://app.example/complain@1"), links)
    }
}
