// Stand-in for Zopim chat's ZopimChatApi (the Zendesk/Zopim chat SDK is not served by any registry): keeps the one
// chat session, its visitor and its log in memory. The account reads online while the system property
// zopim.agents_online is true (an agent on duty), else offline.
package com.zopim.android.sdk.api;

import androidx.fragment.app.FragmentActivity;

import com.zopim.android.sdk.data.observers.ChatItemsObserver;
import com.zopim.android.sdk.data.observers.ConnectionObserver;
import com.zopim.android.sdk.model.Account;
import com.zopim.android.sdk.model.Connection;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.model.items.AgentTyping;
import com.zopim.android.sdk.model.items.ChatMsgVisitor;
import com.zopim.android.sdk.model.items.RowItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ZopimChatApi {
    private static final DataSource DATA_SOURCE = new DataSource();
    private static Session session;
    private static VisitorInfo visitorInfo;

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
    public static ChatApi start(FragmentActivity activity) {
        Session started = new Session();
        synchronized (ZopimChatApi.class) {
            if (session != null) session.ended = true;
            session = started;
        }
        synchronized (DATA_SOURCE) {
            DATA_SOURCE.chatLog.clear();
        }
        DATA_SOURCE.chatLogChanged();
        DATA_SOURCE.connectionChanged();
        return started;
    }

    /** Sets who the visitor is. A running chat belongs to the visitor it was started by, so another visitor ends it. */
    public static void setVisitorInfo(VisitorInfo info) {
        Session running;
        synchronized (ZopimChatApi.class) {
            running = info.equals(visitorInfo) ? null : session;
            visitorInfo = info;
        }
        if (running != null) running.endChat();
    }

    public static DataSource getDataSource() {
        return DATA_SOURCE;
    }

    /** What the session shows: its chat log in the order sent, the connection, the account and the agent's typing. */
    public static final class DataSource {
        private final Map<String, RowItem> chatLog = new LinkedHashMap<>();
        private final List<ChatItemsObserver> chatLogObservers = new ArrayList<>();
        private final List<ConnectionObserver> connectionObservers = new ArrayList<>();

        private DataSource() {
        }

        public synchronized Map<String, RowItem> getChatLog() {
            return new LinkedHashMap<>(chatLog);
        }

        /** Connected while a session runs that has not ended. */
        public Connection getConnection() {
            synchronized (ZopimChatApi.class) {
                boolean connected = session != null && !session.ended;
                return new Connection(connected ? Connection.Status.CONNECTED : Connection.Status.DISCONNECTED);
            }
        }

        public Account getAccount() {
            return new Account(Boolean.getBoolean("zopim.agents_online") ? Account.Status.ONLINE : Account.Status.OFFLINE);
        }

        public AgentTyping getAgentTyping() {
            return new AgentTyping(false);
        }

        public synchronized void addChatLogObserver(ChatItemsObserver observer) {
            chatLogObservers.add(observer);
        }

        public synchronized void deleteChatLogObserver(ChatItemsObserver observer) {
            chatLogObservers.remove(observer);
        }

        public synchronized void addConnectionObserver(ConnectionObserver observer) {
            connectionObservers.add(observer);
        }

        public synchronized void deleteConnectionObserver(ConnectionObserver observer) {
            connectionObservers.remove(observer);
        }

        private void chatLogChanged() {
            List<ChatItemsObserver> observers;
            synchronized (this) {
                observers = new ArrayList<>(chatLogObservers);
            }
            for (ChatItemsObserver observer : observers) observer.updateChatItems(getChatLog());
        }

        private void connectionChanged() {
            List<ConnectionObserver> observers;
            synchronized (this) {
                observers = new ArrayList<>(connectionObservers);
            }
            Connection connection = getConnection();
            for (ConnectionObserver observer : observers) observer.update(connection);
        }

        private void add(RowItem item) {
            synchronized (this) {
                chatLog.put(item.getId(), item);
            }
            chatLogChanged();
        }
    }

    private static final class Session implements ChatApi {
        private boolean ended;

        @Override
        public boolean hasEnded() {
            synchronized (ZopimChatApi.class) {
                return ended;
            }
        }

        @Override
        public void endChat() {
            synchronized (ZopimChatApi.class) {
                if (ended) return;
                ended = true;
            }
            DATA_SOURCE.connectionChanged();
        }

        @Override
        public void send(String message) {
            if (hasEnded()) return;
            DATA_SOURCE.add(new ChatMsgVisitor(UUID.randomUUID().toString(), message));
        }

        @Override
        public void send(File file) {
            if (hasEnded()) return;
            DATA_SOURCE.add(new ChatMsgVisitor(UUID.randomUUID().toString(), file));
        }
    }
}
