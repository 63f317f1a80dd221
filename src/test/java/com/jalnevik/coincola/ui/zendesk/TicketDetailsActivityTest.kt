package com.jalnevik.coincola.ui.zendesk

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.zendesk.TicketBean
import com.jalnevik.coincola.stub.server.HelpEndpoints
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TicketDetailsActivityTest {

    @Suppress("UNCHECKED_CAST")
    private fun bodies(id: String) = (HelpEndpoints.ticket(id)["comments"] as List<Map<String, Any>>).map { it["body"] }

    @Test
    fun theConversationTakesAReplyAndTheTicketIsSolvedOnceConfirmed() {
        val id = HelpEndpoints.addTicket("Details: card declined", "Why was my card declined?", "open", 1)
        HelpEndpoints.answer(id, "Please try another card")
        val ticket = TicketBean().apply { this.id = id; subject = "Details: card declined"; status = "pending" }
        val intent = TicketDetailsActivity.createIntent(ApplicationProvider.getApplicationContext(), ticket)
        val activity = Robolectric.buildActivity(TicketDetailsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.comment_list)
        waitFor(30_000) { (list.adapter?.itemCount ?: 0) == 2 }

        activity.findViewById<EditText>(R.id.comment_input).setText("Tried, same error")
        activity.findViewById<View>(R.id.send_button).performClick()
        waitFor(30_000) { bodies(id).size == 3 && list.adapter!!.itemCount == 3 }
        assertEquals(listOf("Why was my card declined?", "Please try another card", "Tried, same error"), bodies(id))
        assertEquals("open", HelpEndpoints.ticket(id)["status"])

        val solve = activity.findViewById<TextView>(R.id.title_right_text)
        assertEquals(View.VISIBLE, solve.visibility)
        solve.performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_ok).performClick()
        waitFor(30_000) { solve.visibility == View.INVISIBLE }
        assertEquals("solved", HelpEndpoints.ticket(id)["status"])
    }
}
