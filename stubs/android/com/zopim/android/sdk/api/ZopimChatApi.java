// Stand-in for Zopim chat's ZopimChatApi (the Zendesk/Zopim chat SDK is not served by any registry): keeps the one
// chat session and its log in memory. No support agents can be reached here, so the account reads offline.
package com.zopim.android.sdk.api;

import androidx.fragment.app.FragmentActivity;

import com.zopim.android.sdk.model.Account;
import com.zopim.android.sdk.model.items.AgentTyping;
import com.zopim.android.sdk.model.items.ChatMsgVisitor;
import com.zopim.android.sdk.model.items.RowItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ZopimChatApi {
    private static final DataSource DATA_SOURCE = new DataSource();
    private static Session session;

    private ZopimChatApi() {
    }

    /** The running session, or an ended one when none runs. */
    public static synchronized ChatApi resume(FragmentActivity activity) {
        if (session == null) {
            session = new Session();
            session.ended = true;
        }
        return session;
    }

    /** Starts a new session with an empty chat log. */
    public static synchronized ChatApi start(FragmentActivity activity) {
        if (session != null) session.ended = true;
        synchronized (DATA_SOURCE) {
            DATA_SOURCE.chatLog.clear();
        }
        session = new Session();
        return session;
    }

    public static DataSource getDataSource() {
        return DATA_SOURCE;
    }

    /** What the session shows: its chat log in the order sent, the account and the agent's typing. */
    public static final class DataSource {
        private final Map<String, RowItem> chatLog = new LinkedHashMap<>();

        private DataSource() {
        }

        public synchronized Map<String, RowItem> getChatLog() {
            return new LinkedHashMap<>(chatLog);
        }

        public Account getAccount() {
            return new Account(Account.Status.OFFLINE);
        }

        public AgentTyping getAgentTyping() {
            return new AgentTyping(false);
        }
    }

    private static final class Session implements ChatApi {
        private boolean ended;

        @Override
        public boolean hasEnded() {
            return ended;
        }

        @Override
        public void endChat() {
            ended = true;
        }

        @Override
        public void send(String message) {
            if (ended) return;
            synchronized (DATA_SOURCE) {
                ChatMsgVisitor item = new ChatMsgVisitor(UUID.randomUUID().toString(), message);
                DATA_SOURCE.chatLog.put(item.getId(), item);
            }
        }
    }
}
