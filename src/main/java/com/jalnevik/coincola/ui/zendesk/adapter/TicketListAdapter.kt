/*
 * Shows a page of tickets, each with its subject and a status line. setData replaces the list, and
 * addData appends the next page and announces only the new positions. A tap starts
 * TicketDetailsActivity from the fragment with REQUEST_TICKET_UPDATE, so the result arrives in
 * that fragment's onActivityResult rather than its activity's.
 */
package com.jalnevik.coincola.ui.zendesk.adapter

import android.annotation.SuppressLint
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.zendesk.TicketBean
import com.jalnevik.coincola.ui.zendesk.TicketDetailsActivity
import com.jalnevik.coincola.ui.zendesk.TicketListActivity
import com.jalnevik.coincola.ui.zendesk.TicketListFragment

/**
 * A page of tickets; a tap opens the ticket's conversation for a result, so that the list reloads
 * when it changed.
 */
class TicketListAdapter(private val fragment: TicketListFragment) : RecyclerView.Adapter<TicketListAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val subject: TextView = view.findViewById(R.id.tv_subject)
        val status: TextView = view.findViewById(R.id.tv_status)
    }

    private val items = mutableListOf<TicketBean>()

    @SuppressLint("NotifyDataSetChanged")
    fun setData(tickets: List<TicketBean>) {
        items.clear()
        items.addAll(tickets)
        notifyDataSetChanged()
    }

    /**
     * start is the size before appending. With 20 tickets shown and 20 more added, positions 20 to
     * 39 are announced as inserted.
     */
    fun addData(tickets: List<TicketBean>) {
        val start = items.size
        items.addAll(tickets)
        notifyItemRangeInserted(start, tickets.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_ticket, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val ticket = items[position]
        holder.subject.text = ticket.subject
        // A null updated_at gives no time part, and listOfNotNull then drops it along with a null
        // status. A ticket with a status but no update time shows only the status, and one with
        // neither shows an empty line. Otherwise the two parts are joined by two spaces.
        val updated = ticket.updated_at?.let { DateFormat.format("yyyy-MM-dd HH:mm", it) }
        holder.status.text = listOfNotNull(ticket.status, updated).joinToString("  ")
        holder.itemView.setOnClickListener {
            // The activity is started through the fragment, not its context, so the result is
            // delivered to the fragment.
            fragment.startActivityForResult(
                TicketDetailsActivity.createIntent(it.context, ticket), TicketListActivity.REQUEST_TICKET_UPDATE
            )
        }
    }

    override fun getItemCount(): Int = items.size
}
