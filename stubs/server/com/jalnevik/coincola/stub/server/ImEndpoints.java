/*
 * The backend stand-in's IM endpoints: the IM service that the RongCloud stand-in (stubs/android/io/rong) connects
 * to, and the app's own publish endpoint for private messages. It holds users' IM tokens, one session per user (a
 * new connect replaces the old one, whose client is then kicked off), and the log of private messages; a client
 * long-polls for the messages sent to its user. The stand-in's trades tell their parties of a move in SYSTEM messages.
 *   POST im/user/token          user_id                    -> {token, user_id} (the IM service's token for a user)
 *   POST im/connect             token                      -> {user_id, session}
 *   POST im/message/send        session, conversation_type, target_id, object_name, content[, push_content, push_data]
 *                                                          -> {uid, sent_time}
 *   GET  im/message/poll        session, since, wait (ms)  -> {messages: [...]}, those after seq `since`
 *   POST rongcloud/message/private/publish  fromUserId, toUserId, objectName, content[, pushContent, pushData]
 *                                                          -> {rc_code, server_msg_id, error_message}
 */
package com.jalnevik.coincola.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ImEndpoints {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int TOKEN_INCORRECT = 31004;
    private static final int KICKED = 31010;
    private static final int CHANNEL_INVALID = 30001;

    /** Guarded by this object, which also wakes the polls when a message or a connect comes. */
    private final Map<String, String> tokenUsers = new HashMap<>();
    private final Map<String, String> sessionUsers = new HashMap<>();
    private final Map<String, String> userSessions = new HashMap<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();

    boolean handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        switch (path) {
            case "im/user/token":
                send(exchange, BackendStandIn.envelope(true, 0, "", token(form.get("user_id"))));
                return true;
            case "im/connect":
                connect(exchange, form.get("token"));
                return true;
            case "im/message/send":
                sendMessage(exchange, form);
                return true;
            case "im/message/poll":
                poll(exchange, query(exchange.getRequestURI().getRawQuery()));
                return true;
            case "rongcloud/message/private/publish":
                publish(exchange, form);
                return true;
            default:
                return false;
        }
    }

    private synchronized Map<String, Object> token(String userId) {
        String token = UUID.randomUUID().toString();
        tokenUsers.put(token, userId);
        return Map.of("token", token, "user_id", userId);
    }

    private void connect(HttpExchange exchange, String token) throws IOException {
        Map<String, Object> data;
        synchronized (this) {
            String user = tokenUsers.get(token);
            if (user == null) {
                data = null;
            } else {
                String session = UUID.randomUUID().toString();
                sessionUsers.put(session, user);
                userSessions.put(user, session);
                notifyAll();
                data = Map.of("user_id", user, "session", session);
            }
        }
        send(exchange, data != null ? BackendStandIn.envelope(true, 0, "", data) : BackendStandIn.envelope(false, TOKEN_INCORRECT, "Token incorrect", null));
    }

    private void sendMessage(HttpExchange exchange, Map<String, String> form) throws IOException {
        Map<String, Object> message;
        synchronized (this) {
            String sender = sessionUsers.get(form.get("session"));
            message = sender == null ? null : append(sender, form.get("target_id"), form.get("object_name"),
                    form.get("content"), form.get("push_content"), form.get("push_data"));
        }
        send(exchange, message != null
                ? BackendStandIn.envelope(true, 0, "", Map.of("uid", message.get("uid"), "sent_time", message.get("sent_time")))
                : BackendStandIn.envelope(false, CHANNEL_INVALID, "Not connected", null));
    }

    /** Holds the poll until a message for the session's user comes, the wait is over, or the session is replaced. */
    private void poll(HttpExchange exchange, Map<String, String> query) throws IOException {
        String session = query.get("session");
        long since = Long.parseLong(query.getOrDefault("since", "0"));
        long deadline = System.currentTimeMillis() + Long.parseLong(query.getOrDefault("wait", "0"));
        List<Map<String, Object>> found = new ArrayList<>();
        int code = 0;
        synchronized (this) {
            while (true) {
                String user = sessionUsers.get(session);
                if (user == null || !session.equals(userSessions.get(user))) {
                    code = user == null ? CHANNEL_INVALID : KICKED;
                    break;
                }
                for (Map<String, Object> m : messages) {
                    if ((long) m.get("seq") > since && user.equals(m.get("target_id"))) found.add(m);
                }
                long left = deadline - System.currentTimeMillis();
                if (!found.isEmpty() || left <= 0) break;
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        send(exchange, code == 0 ? BackendStandIn.envelope(true, 0, "", Map.of("messages", found))
                : BackendStandIn.envelope(false, code, code == KICKED ? "Kicked off by another client" : "Not connected", null));
    }

    private void publish(HttpExchange exchange, Map<String, String> form) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        if (form.get("fromUserId") == null || form.get("toUserId") == null || form.get("objectName") == null
                || form.get("content") == null) {
            result.put("rc_code", 1002);
            result.put("error_message", "fromUserId, toUserId, objectName and content are required");
        } else {
            Map<String, Object> message;
            synchronized (this) {
                message = append(form.get("fromUserId"), form.get("toUserId"), form.get("objectName"),
                        form.get("content"), form.get("pushContent"), form.get("pushData"));
            }
            result.put("rc_code", 200);
            result.put("server_msg_id", message.get("uid"));
        }
        send(exchange, BackendStandIn.envelope(true, 0, "", result));
    }

    /** Tells a user of a change as the service itself: a text message in a SYSTEM conversation. */
    synchronized void system(String target, String text, String extra) {
        append("system", target, "RC:TxtMsg", JSON.createObjectNode().put("content", text).put("extra", extra).toString(), null, null)
                .put("conversation_type", "SYSTEM");
    }

    /** Adds a private message to the log and wakes the polls; called holding this object's lock. */
    private Map<String, Object> append(String sender, String target, String objectName, String content,
                                       String pushContent, String pushData) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("seq", (long) messages.size() + 1);
        m.put("uid", UUID.randomUUID().toString());
        m.put("sender_user_id", sender);
        m.put("target_id", target);
        m.put("conversation_type", "PRIVATE");
        m.put("object_name", objectName);
        m.put("content", content);
        m.put("sent_time", System.currentTimeMillis());
        m.put("push_content", pushContent);
        m.put("push_data", pushData);
        messages.add(m);
        notifyAll();
        return m;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> fields = new HashMap<>();
        if (raw == null) return fields;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
