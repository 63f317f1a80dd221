package com.jalnevik.coincola.ui.zendesk.chat.log.items

import com.jalnevik.coincola.bean.zendesk.HotIssueBean
import com.zopim.android.sdk.model.items.RowItem

/**
 * The frequent questions shown as the first row of the chat log.
 */
class HotIssuesRowItem(val articles: List<HotIssueBean.HotArticles>) : RowItem() {
    override fun getId(): String = ID

    private companion object {
        const val ID = "hot_issues"
    }
}
