/*
 * Adapts the rows a ChatLogController holds into chat log views. Until setController is called,
 * the adapter reports zero items. After that, refresh redraws all rows and scrollToBottom moves to
 * the last one. Each bind clears the row's link container, then fills it for the hot issues row,
 * shows a visitor's message or file name, or blanks the text for any other row type.
 */
package com.jalnevik.coincola.ui.zendesk.chat.log

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.ui.zendesk.chat.log.items.HotIssuesRowItem
import com.jalnevik.coincola.utils.UrlRouter
import com.zopim.android.sdk.model.items.ChatMsgVisitor

/**
 * The chat log's rows from its controller: the visitor's messages and files, and the frequent
 * questions, each opening its article.
 */
class ChatLogAdapter(private val layoutManager: LinearLayoutManager) : RecyclerView.Adapter<ChatLogAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.tv_text)
        val links: LinearLayout = view.findViewById(R.id.la_links)
    }

    private var controller: ChatLogController? = null

    /**
     * The rows are redrawn as soon as the controller is attached, so rows it already holds appear
     * without a later update.
     */
    fun setController(controller: ChatLogController) {
        this.controller = controller
        refresh()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refresh() = notifyDataSetChanged()

    fun scrollToBottom() {
        // An empty log has nothing to scroll to. With 5 rows, the scroll goes to position 4.
        if (itemCount > 0) layoutManager.scrollToPosition(itemCount - 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_row, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The !! holds only because getItemCount returns 0 while controller is null, so no row is
        // bound before setController.
        val item = controller!!.rows[position]
        // Recycled rows may still hold links from an earlier hot issues row, so they are removed
        // before any row type is bound.
        holder.links.removeAllViews()
        when (item) {
            is HotIssuesRowItem -> {
                holder.text.setText(R.string.chat_hot_issues)
                for (article in item.articles) {
                    // Each article gets its own view inflated from the help center row layout,
                    // which must have a TextView as its root for this cast to work.
                    val link = LayoutInflater.from(holder.itemView.context).inflate(R.layout.item_help_center, holder.links, false) as TextView
                    link.text = article.title
                    link.setOnClickListener { UrlRouter.open(it.context, article.url) }
                    holder.links.addView(link)
                }
            }
            is ChatMsgVisitor -> holder.text.text = item.message ?: item.file?.name
            else -> holder.text.text = null
        }
    }

    override fun getItemCount(): Int = controller?.rows?.size ?: 0
}
