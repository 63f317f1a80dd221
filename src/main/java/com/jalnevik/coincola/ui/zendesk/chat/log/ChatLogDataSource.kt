package com.jalnevik.coincola.ui.zendesk.chat.log

import com.zopim.android.sdk.api.ZopimChatApi
import com.zopim.android.sdk.model.items.RowItem

/**
 * The rows the chat log shows, in order: the items last given, or the session's own log until
 * some are given.
 */
class ChatLogDataSource(private val dataSource: ZopimChatApi.DataSource) {

    var rows: List<RowItem> = emptyList()
        private set

    fun update(items: Map<String, RowItem>?) {
        rows = (items ?: dataSource.chatLog).values.toList()
    }
}
