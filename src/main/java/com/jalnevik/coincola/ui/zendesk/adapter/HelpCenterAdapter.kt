/*
 * Lists hot issue groups as single-text rows and opens a group's page through UrlRouter when its
 * row is tapped. setItems replaces the whole list and redraws every row, and each bind sets the
 * row's title and click target from the item at that position.
 */
package com.jalnevik.coincola.ui.zendesk.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.zendesk.HotIssueBean
import com.jalnevik.coincola.utils.UrlRouter

/**
 * The help center's hot issue groups; a tap opens the group's page.
 */
class HelpCenterAdapter : RecyclerView.Adapter<HelpCenterAdapter.Holder>() {

    /**
     * The row's root view is the TextView itself, so item_help_center must have a TextView as its
     * root, or the cast in onCreateViewHolder fails.
     */
    class Holder(val title: TextView) : RecyclerView.ViewHolder(title)

    private val items = mutableListOf<HotIssueBean>()

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(issues: List<HotIssueBean>) {
        items.clear()
        items.addAll(issues)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_help_center, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val issue = items[position]
        holder.title.text = issue.title
        // The listener is set again on every bind, so a recycled row opens the URL of the issue it
        // now shows, not the one it showed before.
        holder.title.setOnClickListener { UrlRouter.open(it.context, issue.url) }
    }

    override fun getItemCount(): Int = items.size
}
