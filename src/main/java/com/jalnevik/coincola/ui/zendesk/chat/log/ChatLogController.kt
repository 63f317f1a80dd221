package com.jalnevik.coincola.ui.zendesk.chat.log

import com.zopim.android.sdk.model.items.RowItem

/**
 * Puts the chat items into the log and keeps the newest row in sight.
 */
class ChatLogController(private val adapter: ChatLogAdapter, private val dataSource: ChatLogDataSource) {

    val rows: List<RowItem> get() = dataSource.rows

    fun updateItems(items: Map<String, RowItem>?) {
        dataSource.update(items)
        adapter.refresh()
        adapter.scrollToBottom()
    }
}
