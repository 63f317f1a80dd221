package com.jalnevik.coincola.presenter.zendesk;

import com.jalnevik.coincola.bean.zendesk.HotIssueBean;
import com.zopim.android.sdk.model.Account;
import com.zopim.android.sdk.model.items.AgentTyping;
import com.zopim.android.sdk.model.items.RowItem;

import java.util.List;
import java.util.Map;

/**
 * What the support chat session and the help center's hot issues report to their screens.
 */
public interface ChatEvents {

    /**
     * The chat session as ChatPresenter follows it. Calls come on the main thread.
     */
    interface ChatEventListener {
        void onAccountStatusChanged(Account account);

        /**
         * The session did not connect in time.
         */
        void onServerTimeout();

        /**
         * The whole chat log, in the order sent.
         */
        void onChatItemsChanged(Map<String, RowItem> items);

        void onAgentTypingChanged(AgentTyping agentTyping);

        void setInputEnabled(boolean enabled);

        void onConnectionChanged(boolean connected);
    }

    /**
     * The help center: the hot issue groups and the link to the full help center.
     */
    interface HotIssuesView extends ChatContract.BaseView {
        void showHotIssues(List<HotIssueBean> hotIssueBeans, String moreLink);
    }
}
