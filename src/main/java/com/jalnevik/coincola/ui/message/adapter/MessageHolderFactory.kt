package com.jalnevik.coincola.ui.message.adapter

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.support.selectable.SelectableTextHelper

/**
 * Makes the chat list's rows: a system row (order events and tips, with their links), and a text or an image bubble
 * for each side. The user's own bubbles sit on the right, avatar last, and show a failed icon when sending failed.
 */
class MessageHolderFactory(private val activity: Activity) {

    fun create(parent: ViewGroup, viewType: Int): MessageHolder {
        val layout = when (viewType) {
            MessageAdapter.TYPE_SYSTEM -> R.layout.item_message_system
            MessageAdapter.TYPE_IMAGE_SENT, MessageAdapter.TYPE_IMAGE_RECEIVED -> R.layout.item_message_image
            else -> R.layout.item_message_text
        }
        val view = activity.layoutInflater.inflate(layout, parent, false)
        if (viewType == MessageAdapter.TYPE_TEXT_SENT || viewType == MessageAdapter.TYPE_IMAGE_SENT) {
            val row = view as LinearLayout
            val children = (0 until row.childCount).map { row.getChildAt(it) }
            row.removeAllViews()
            children.reversed().forEach { row.addView(it) }
            row.gravity = Gravity.END or Gravity.TOP
            view.findViewById<View>(R.id.tv_message_text)?.setBackgroundResource(R.color.blue_text_select)
        }
        return MessageHolder(view)
    }
}

class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
    val avatar: ImageView? = view.findViewById(R.id.iv_message_avatar)
    val text: TextView? = view.findViewById(R.id.tv_message_text)
    val image: ImageView? = view.findViewById(R.id.iv_message_image)
    val failed: ImageView? = view.findViewById(R.id.iv_message_failed)
    val title: TextView? = view.findViewById(R.id.tv_message_title)
    val system: TextView? = view.findViewById(R.id.tv_message_system)

    /** A long press on a text bubble selects a word to copy. */
    val selection: SelectableTextHelper? = text?.let {
        SelectableTextHelper.Builder(it).setSelectedColor(view.context.getColor(R.color.blue_text_select)).show()
    }
}
