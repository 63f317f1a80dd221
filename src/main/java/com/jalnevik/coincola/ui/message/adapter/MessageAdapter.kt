package com.jalnevik.coincola.ui.message.adapter

import android.annotation.SuppressLint
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.chat.ImageMessageContent
import com.jalnevik.coincola.bean.otc.chat.MessageContentType
import com.jalnevik.coincola.bean.otc.chat.MessageDirection
import com.jalnevik.coincola.bean.otc.chat.MessageSendState
import com.jalnevik.coincola.bean.otc.chat.MessageType
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.ui.message.TextPreviewActivity
import org.json.JSONObject

/**
 * The order chat's messages, oldest first. Each row's kind follows its message: a system message (order events,
 * tips) gets a system row whose links go to the handler set for that row type; text and images get a bubble on the
 * user's side (sent) or the other party's (received). A tap on a text bubble shows the text full screen.
 */
class MessageAdapter(private val factory: MessageHolderFactory) : RecyclerView.Adapter<MessageHolder>() {

    /** An image of the chat, for browsing them all. */
    data class ImgItem(val message_id: Long, val thumbUri: Uri?, val localUri: Uri?, val remoteUri: Uri?)

    private val messages = ArrayList<MessageEntity>()
    private val childClickListeners = HashMap<Int, (View, MessageEntity, Int) -> Unit>()
    private val typeHandlers = HashMap<Int, (MessageEntity, String, Int) -> Unit>()
    private var scrollListener: ((Boolean?, Boolean?) -> Unit)? = null
    private var recyclerView: RecyclerView? = null
    private var conversation: Conversation? = null
    private var ownAvatar: String? = null
    private var peerAvatar: String? = null

    private val onScroll = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(view: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                scrollListener?.invoke(!view.canScrollVertically(1), !view.canScrollVertically(-1))
            }
        }
    }

    /** A tap on the view with this id, in any row that has it, calls listener with the row's message and position. */
    fun setChildClickListener(@IdRes id: Int, listener: (View, MessageEntity, Int) -> Unit) {
        childClickListeners[id] = listener
    }

    /** A tap on a link in a row of this type (TYPE_SYSTEM ...) calls handler with the message, the link and the position. */
    fun setTypeHandler(type: Int, handler: (MessageEntity, String, Int) -> Unit) {
        typeHandlers[type] = handler
    }

    /** Once a scroll stops, listener learns whether the list is at its bottom (the newest) and at its top. */
    fun setScrollListener(listener: (Boolean?, Boolean?) -> Unit) {
        scrollListener = listener
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setConversation(conversation: Conversation) {
        this.conversation = conversation
        peerAvatar = conversation.userAvatar ?: peerAvatar
        notifyDataSetChanged()
    }

    /** Takes both parties' avatars from the trade: the other party is the conversation's user. */
    @SuppressLint("NotifyDataSetChanged")
    fun bind(trade: AdvertiseTradeBean) {
        val peerIsBuyer = trade.buyer?.id != null && trade.buyer.id == conversation?.userId
        val own = if (peerIsBuyer) trade.seller else trade.buyer
        val peer = if (peerIsBuyer) trade.buyer else trade.seller
        ownAvatar = own?.avatar
        peerAvatar = conversation?.userAvatar ?: peer?.avatar
        notifyDataSetChanged()
    }

    /** Adds a message at the end, or redraws it where it is already shown; scroll moves the list to it. */
    fun addMessage(message: MessageEntity, scroll: Boolean = false) {
        val at = messages.indexOfFirst { it === message || (message.id != 0L && it.id == message.id) }
        val position = if (at >= 0) {
            messages[at] = message
            notifyItemChanged(at)
            at
        } else {
            messages.add(message)
            notifyItemInserted(messages.size - 1)
            messages.size - 1
        }
        if (scroll) recyclerView?.scrollToPosition(position)
    }

    /** Puts an older page (oldest first) above the messages shown. */
    fun addMessages(list: List<MessageEntity>) {
        messages.addAll(0, list)
        notifyItemRangeInserted(0, list.size)
    }

    /** Whether the chat holds a message of either party (tips and order events aside). */
    fun hasMessages(): Boolean = messages.any { it.type != MessageType.SYSTEM }

    /** Redraws the message with this id, after its send state changed. */
    fun updateStatus(messageId: Long) {
        val at = messages.indexOfFirst { it.id == messageId }
        if (at >= 0) notifyItemChanged(at)
    }

    /** Drops the text selected in any bubble shown. */
    fun clearSelection() {
        val list = recyclerView ?: return
        for (i in 0 until list.childCount) {
            (list.getChildViewHolder(list.getChildAt(i)) as? MessageHolder)?.selection?.clear()
        }
    }

    fun getImages(): List<ImgItem> = messages.filter { rowType(it) == TYPE_IMAGE_SENT || rowType(it) == TYPE_IMAGE_RECEIVED }
        .map { message ->
            val image = imageOf(message)
            ImgItem(message.id, image?.thumbUri, image?.localUri, image?.remoteUri)
        }

    override fun getItemCount(): Int = messages.size

    override fun getItemViewType(position: Int): Int = rowType(messages[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder = factory.create(parent, viewType)

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        val message = messages[position]
        val type = holder.itemViewType
        if (type == TYPE_SYSTEM) {
            bindSystem(holder, message, type)
        } else {
            val sent = type == TYPE_TEXT_SENT || type == TYPE_IMAGE_SENT
            holder.avatar?.load(if (sent) ownAvatar else peerAvatar) {
                placeholder(R.drawable.login_avatar)
                error(R.drawable.login_avatar)
            }
            holder.failed?.visibility = if (sent && message.sendState == MessageSendState.FAILED) View.VISIBLE else View.GONE
            holder.text?.let { text ->
                text.text = message.content
                text.setOnClickListener {
                    holder.selection?.clear()
                    it.context.startActivity(TextPreviewActivity.createIntent(it.context, message.content))
                }
            }
            holder.image?.let { view ->
                val image = imageOf(message)
                view.load(image?.thumbUri ?: image?.localUri ?: image?.remoteUri)
            }
        }
        childClickListeners.forEach { (id, listener) ->
            holder.itemView.findViewById<View>(id)?.setOnClickListener { view ->
                val at = holder.bindingAdapterPosition
                if (at != RecyclerView.NO_POSITION) listener(view, messages[at], at)
            }
        }
    }

    /** The tip's title from the message's extra, if any, over its text, whose links go to the row type's handler. */
    private fun bindSystem(holder: MessageHolder, message: MessageEntity, type: Int) {
        val title = message.extra?.let { runCatching { JSONObject(it).optString("tip_title") }.getOrNull() }
        holder.title?.text = title
        holder.title?.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        val text = SpannableString(HtmlCompat.fromHtml(message.content.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT))
        val handler = typeHandlers[type]
        if (handler != null) {
            text.getSpans(0, text.length, URLSpan::class.java).forEach { link ->
                val start = text.getSpanStart(link)
                val end = text.getSpanEnd(link)
                text.removeSpan(link)
                text.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val at = holder.bindingAdapterPosition
                        if (at != RecyclerView.NO_POSITION) handler(messages[at], link.url, at)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = ds.linkColor
                        ds.isUnderlineText = true
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        holder.system?.text = text
        holder.system?.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(onScroll)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.removeOnScrollListener(onScroll)
        this.recyclerView = null
    }

    private fun imageOf(message: MessageEntity): ImageMessageContent? =
        JsonUtils.fromJson(message.content, ImageMessageContent::class.java)

    companion object {
        const val TYPE_SYSTEM = 1
        const val TYPE_TEXT_SENT = 2
        const val TYPE_TEXT_RECEIVED = 3
        const val TYPE_IMAGE_SENT = 4
        const val TYPE_IMAGE_RECEIVED = 5

        /** A system message gets the system row; any other a text or image bubble on the side of who sent it. */
        fun rowType(message: MessageEntity): Int {
            if (message.type == MessageType.SYSTEM) return TYPE_SYSTEM
            val sent = message.direction == MessageDirection.SEND
            return if (message.contentType == MessageContentType.IMAGE) {
                if (sent) TYPE_IMAGE_SENT else TYPE_IMAGE_RECEIVED
            } else {
                if (sent) TYPE_TEXT_SENT else TYPE_TEXT_RECEIVED
            }
        }
    }
}
