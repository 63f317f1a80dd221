// Stand-in for RongCloud's RongIMClient (the RongCloud SDK is not served by any registry): the IM client. It talks to
// the IM endpoints of the app's backend (under the app's base URL, see ActivityContentHelper): connect with the
// user's IM token, send, and a long poll that receives what others send to the user. Callbacks come on the main
// thread.
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnevik.coincola.ActivityContentHelper;

import io.rong.common.rlog.RLog;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class RongIMClient {
    private static final String TAG = "RongIMClient";
    /** How long the server holds a poll open when nothing arrives. */
    private static final int POLL_WAIT_MS = 20_000;
    private static final long RETRY_MS = 2_000;
    /** The server's codes for a wrong token and for a session that another client's connect replaced. */
    private static final int CODE_TOKEN_INCORRECT = 31004;
    private static final int CODE_KICKED = 31010;

    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .readTimeout(POLL_WAIT_MS + 10_000, TimeUnit.MILLISECONDS).build();

    private static volatile ConnectionStatusListener statusListener;
    private static volatile OnReceiveMessageListener receiveListener;

    private volatile ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    private volatile String session;
    private volatile String userId;
    private volatile Call poll;

    private RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike RongCloud's init, which sets the client up for the app key, this only logs the key;
     * nothing here is bound to it, and the backend session comes from connect alone.
     */
    static void init(Context context, String appKey) {
        RLog.i(TAG, "init, app key " + appKey);
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    /** Connects as the user the token was issued to, then receives that user's messages until disconnect. */
    public static void connect(String token, ConnectCallback callback) {
        INSTANCE.setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        new Thread(() -> {
            try {
                JSONObject data = post("im/connect", new FormBody.Builder().add("token", token).build());
                String session = data.getString("session");
                INSTANCE.session = session;
                INSTANCE.userId = data.getString("user_id");
                INSTANCE.setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
                MAIN.post(() -> callback.onSuccess(INSTANCE.userId));
                INSTANCE.receive(session);
            } catch (ImException e) {
                boolean badToken = e.code == CODE_TOKEN_INCORRECT;
                INSTANCE.setStatus(badToken ? ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT
                        : ConnectionStatusListener.ConnectionStatus.UNCONNECTED);
                // Any refusal other than a wrong token is reported as RC_NET_CHANNEL_INVALID with
                // status UNCONNECTED, whereas the RongCloud SDK passes on the server's own reason,
                // such as a blocked user (status CONN_USER_BLOCKED, which is never set here).
                MAIN.post(() -> callback.onError(badToken ? ErrorCode.RC_CONN_USER_OR_PASSWD_ERROR : ErrorCode.RC_NET_CHANNEL_INVALID));
            } catch (IOException | JSONException e) {
                INSTANCE.setStatus(ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
                MAIN.post(() -> callback.onError(ErrorCode.RC_NET_UNAVAILABLE));
            }
        }, "rong-im-connect").start();
    }

    public void disconnect() {
        session = null;
        Call c = poll;
        if (c != null) c.cancel();
        setStatus(ConnectionStatusListener.ConnectionStatus.UNCONNECTED);
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    /** Sends to the message's target; pushContent and pushData go with it for the target's notification. */
    public void sendMessage(Message message, String pushContent, String pushData, ISendMessageCallback callback) {
        String session = this.session;
        message.setSenderUserId(userId);
        MAIN.post(() -> callback.onAttached(message));
        if (session == null) {
            MAIN.post(() -> callback.onError(message, ErrorCode.RC_NET_CHANNEL_INVALID));
            return;
        }
        new Thread(() -> {
            ErrorCode error;
            try {
                FormBody.Builder form = new FormBody.Builder().add("session", session)
                        .add("conversation_type", message.getConversationType().name())
                        .add("target_id", message.getTargetId())
                        .add("object_name", message.getContent().getObjectName())
                        .add("content", message.getContent().encode().putOpt("extra", message.getContent().getExtra()).toString());
                if (pushContent != null) form.add("push_content", pushContent);
                if (pushData != null) form.add("push_data", pushData);
                JSONObject data = post("im/message/send", form.build());
                message.setUId(data.getString("uid"));
                message.setSentTime(data.getLong("sent_time"));
                MAIN.post(() -> callback.onSuccess(message));
                return;
            } catch (ImException e) {
                // Every refusal from the server, whatever its code, becomes
                // RC_NET_CHANNEL_INVALID; the RongCloud SDK reports the reason itself, for example
                // REJECTED_BY_BLACKLIST when the target has blocked the sender.
                error = ErrorCode.RC_NET_CHANNEL_INVALID;
            } catch (SocketTimeoutException e) {
                error = ErrorCode.RC_MSG_RESP_TIMEOUT;
            } catch (IOException | JSONException e) {
                error = ErrorCode.RC_NET_UNAVAILABLE;
            }
            ErrorCode code = error;
            RLog.e(TAG, "send failed: " + code);
            MAIN.post(() -> callback.onError(message, code));
        }, "rong-im-send").start();
    }

    /** Polls for the user's messages while this session is the current one. */
    private void receive(String session) {
        long since = 0;
        while (session.equals(this.session)) {
            try {
                HttpUrl url = HttpUrl.get(ActivityContentHelper.baseUrl()).newBuilder("im/message/poll")
                        .addQueryParameter("session", session).addQueryParameter("since", String.valueOf(since))
                        .addQueryParameter("wait", String.valueOf(POLL_WAIT_MS)).build();
                poll = HTTP.newCall(new Request.Builder().url(url).build());
                JSONArray messages = data(poll.execute()).getJSONArray("messages");
                if (status != ConnectionStatusListener.ConnectionStatus.CONNECTED && session.equals(this.session)) {
                    setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
                }
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject json = messages.getJSONObject(i);
                    since = Math.max(since, json.getLong("seq"));
                    Message message = decode(json);
                    int left = messages.length() - i - 1;
                    OnReceiveMessageListener listener = receiveListener;
                    if (message != null && listener != null) MAIN.post(() -> listener.onReceived(message, left));
                }
            } catch (ImException e) {
                if (session.equals(this.session)) {
                    this.session = null;
                    setStatus(e.code == CODE_KICKED ? ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT
                            : ConnectionStatusListener.ConnectionStatus.UNCONNECTED);
                }
                return;
            } catch (IOException | JSONException e) {
                if (!session.equals(this.session)) return;
                setStatus(ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /** A received message, or null for content of a kind the client does not know. */
    private static Message decode(JSONObject json) throws JSONException {
        JSONObject body = new JSONObject(json.getString("content"));
        MessageContent content;
        switch (json.getString("object_name")) {
            case "RC:TxtMsg": content = TextMessage.decode(body); break;
            case "RC:ImgMsg": content = ImageMessage.decode(body); break;
            case "RC:FileMsg": content = FileMessage.decode(body); break;
            // Content of any other kind is dropped, so the receive listener never hears of it; the
            // RongCloud SDK instead delivers kinds it has no class for as UnknownMessage.
            default: return null;
        }
        content.setExtra(body.optString("extra", null));
        String sender = json.getString("sender_user_id");
        Message message = Message.obtain(sender, Conversation.ConversationType.valueOf(json.getString("conversation_type")), content);
        message.setSenderUserId(sender);
        message.setUId(json.getString("uid"));
        message.setSentTime(json.getLong("sent_time"));
        return message;
    }

    private void setStatus(ConnectionStatusListener.ConnectionStatus s) {
        status = s;
        RLog.i(TAG, "connection status " + s);
        ConnectionStatusListener listener = statusListener;
        if (listener != null) MAIN.post(() -> listener.onChanged(s));
    }

    private static JSONObject post(String path, FormBody form) throws IOException, JSONException {
        return data(HTTP.newCall(new Request.Builder().url(ActivityContentHelper.baseUrl() + path).post(form).build()).execute());
    }

    /** The envelope's data; a failed envelope is an ImException with the server's code. */
    private static JSONObject data(Response response) throws IOException, JSONException {
        try (Response r = response) {
            JSONObject body = new JSONObject(r.body().string());
            if (!body.optBoolean("success")) throw new ImException(body.optInt("code"), body.optString("message"));
            return body.getJSONObject("data");
        }
    }

    private static final class ImException extends IOException {
        final int code;

        ImException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public enum ErrorCode {
        RC_NET_CHANNEL_INVALID(30001),
        RC_NET_UNAVAILABLE(30002),
        RC_MSG_RESP_TIMEOUT(30003),
        RC_PING_SEND_FAIL(30010),
        RC_MSG_SEND_FAIL(30014),
        RC_CONN_OVERFREQUENCY(30015),
        RC_CONN_USER_OR_PASSWD_ERROR(31004),
        REJECTED_BY_BLACKLIST(405);

        public final int value;

        ErrorCode(int value) {
            this.value = value;
        }
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        enum ConnectionStatus {
            NETWORK_UNAVAILABLE("Network is unavailable."),
            CONNECTED("Connect Success."),
            CONNECTING("Connecting"),
            UNCONNECTED("Disconnected"),
            KICKED_OFFLINE_BY_OTHER_CLIENT("Login on the other device, and be kicked offline."),
            TOKEN_INCORRECT("Token incorrect."),
            CONN_USER_BLOCKED("User blocked by admin"),
            SIGN_OUT("User sign out");

            private final String message;

            ConnectionStatus(String message) {
                this.message = message;
            }

            public String getMessage() {
                return message;
            }
        }
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode code);
    }

    public interface OnReceiveMessageListener {
        /** left: how many more of this batch follow. */
        boolean onReceived(Message message, int left);
    }

    public interface ISendMessageCallback {
        void onAttached(Message message);

        void onSuccess(Message message);

        void onError(Message message, ErrorCode errorCode);
    }
}
