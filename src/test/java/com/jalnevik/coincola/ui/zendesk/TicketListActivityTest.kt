package com.jalnevik.coincola.ui.zendesk

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.HelpEndpoints
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TicketListActivityTest {

    @Test
    fun theUnsolvedTabListsTheOpenTicketsNewestFirstAndNoneOlderThanNinetyDays() {
        HelpEndpoints.addTicket("List: too old", "?", "open", 120)
        HelpEndpoints.addTicket("List: waiting", "?", "pending", 3)
        HelpEndpoints.addTicket("List: solved", "?", "solved", 1)
        HelpEndpoints.addTicket("List: fresh", "?", "new", 0)
        val activity = Robolectric.buildActivity(TicketListActivity::class.java).setup().get()
        val unsolved = activity.supportFragmentManager.fragments.filterIsInstance<TicketListFragment>().first()
        val list = unsolved.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitFor(30_000) { (list.adapter?.itemCount ?: 0) > 0 }

        val subjects = (0 until list.adapter!!.itemCount).map {
            list.measure(0, 0); list.layout(0, 0, 1000, 5000)
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_subject).text.toString()
        }.filter { it.startsWith("List: ") }
        assertEquals(listOf("List: fresh", "List: waiting"), subjects)
    }
}
