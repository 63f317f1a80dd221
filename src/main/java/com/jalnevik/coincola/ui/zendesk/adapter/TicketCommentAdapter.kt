/*
 * Shows one ticket's comments as rows that hold either text or an image, each under its author's
 * label. setComments replaces the list and redraws everything, while appendComments adds rows at
 * the end and animates only the new range. On each bind, the row's author id is compared with the
 * ticket's requester_id to choose the label, and contentType decides which of the two views is
 * shown.
 */
package com.jalnevik.coincola.ui.zendesk.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.zendesk.CommentUIBean
import com.jalnevik.coincola.bean.zendesk.CommentUIListBean
import com.jalnevik.coincola.bean.zendesk.ContentType
import com.jalnevik.coincola.bean.zendesk.TicketBean
import java.io.File

/**
 * A ticket's conversation, oldest first: each row is one comment's text or one of its images,
 * under the name of who wrote it (the requester's own rows say so).
 */
class TicketCommentAdapter(private val ticket: TicketBean) : RecyclerView.Adapter<TicketCommentAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val author: TextView = view.findViewById(R.id.tv_author)
        val body: TextView = view.findViewById(R.id.tv_body)
        val image: ImageView = view.findViewById(R.id.iv_image)
    }

    private val comments = mutableListOf<CommentUIBean>()

    @SuppressLint("NotifyDataSetChanged")
    fun setComments(list: List<CommentUIBean>) {
        comments.clear()
        comments.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * A null commentList appends nothing, so the inserted count is 0. For example, with 10 rows
     * shown and 3 comments added, start is 10 and rows 10 to 12 are announced.
     */
    fun appendComments(added: CommentUIListBean) {
        val start = comments.size
        comments.addAll(added.commentList.orEmpty())
        notifyItemRangeInserted(start, comments.size - start)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_ticket_comment, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val comment = comments[position]
        // A comment by the ticket's requester shows the help_ticket_me string instead of a name.
        // Any other author shows author.name, and the label is empty when author is null.
        holder.author.text = if (comment.author_id == ticket.requester_id) {
            holder.itemView.context.getString(R.string.help_ticket_me)
        } else {
            comment.author?.name
        }
        val image = comment.contentType == ContentType.IMAGE
        // Both visibilities are set on every bind because holders are recycled: a row that last
        // showed an image must hide it when it is reused for a text comment.
        holder.body.visibility = if (image) View.GONE else View.VISIBLE
        holder.image.visibility = if (image) View.VISIBLE else View.GONE
        // The body is set even for image rows, where it stays hidden.
        holder.body.text = comment.body
        if (image) {
            // Images just sent are local files; the server's are links.
            val url = comment.attachment?.content_url.orEmpty()
            // A path that starts with "/" is loaded as a local File, and anything else is handed
            // to Coil as a URL string.
            holder.image.load(if (url.startsWith("/")) File(url) else url)
        }
    }

    override fun getItemCount(): Int = comments.size
}
