/*
 * The backend stand-in's endpoints for one trade (the order chat): its detail, and the moves the
 * app asks for, each allowed only to its party and from its stages. The buyer marks a placed order
 * paid; the seller releases the coin with the payment password or a biometric signature over the
 * last nonce issued; a party cancels an order not yet paid (once paid, only the buyer); a closed
 * or expired trade restarts as a new placement; once released, each party leaves feedback, and
 * the trade is finished when both have. The trades are OrderListEndpoints'. Each move is told to
 * the other party as an IM system message, whose extra names the chat and the side that moved
 * ("BUY" for the buyer, "SELL" for the seller). The quick replies are kept per user and role.
 * Real names: a trade may ask a party for the other's real name (askRealName, the tests set it);
 * v1/real_name/collect takes it from that party, and v1/real_name/confirm takes that party's answer
 * whether the name shown (it must be the one held) matches the payment.
 * The trade comes with its clock: the server's time, the end of its payment window (the shortest
 * payment deadline the platform config gives its ad type and fiat, counted from when it was placed
 * or restarted) and, once paid, the time its appeal opens (as long after the buyer paid); so does
 * the trade that the chat's detail (v1/chat/detail, served by AdEndpoints) gives the order screen.
 */
package com.jalnevik.coincola.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TradeEndpoints {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern TRADE = Pattern.compile("(?:v[12]/)?trade/(\\d+)(?:/(\\w+))?");
    private static final Set<String> OPEN = Set.of("PLACED_ORDER", "BUYER_PAID");
    /** The quick replies by user and role ("u1:BUYER"): sentence1 ... sentence4. */
    private static final Map<String, Map<String, String>> sentences = new ConcurrentHashMap<>();

    static boolean handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        if (path.equals("v1/chat/detail")) {
            OrderListEndpoints.trades().stream().filter(t -> t.get("chat_id").equals(form.get("chat_key"))).forEach(TradeEndpoints::timed);
            return false;
        }
        Matcher m = TRADE.matcher(path);
        boolean bio = path.equals("bio-auth/trade/confirm");
        boolean quickReply = path.startsWith("v1/frequent_sentence/");
        boolean realName = path.equals("v1/real_name/collect") || path.equals("v1/real_name/confirm");
        if (!bio && !quickReply && !realName && !m.matches()) {
            return false;
        }
        String user = OrderListEndpoints.user(exchange);
        String id = bio ? form.get("id") : quickReply ? null : realName ? form.get("trade_id") : m.group(1);
        Map<String, Object> trade = id == null ? null : OrderListEndpoints.trade(id);
        if (!quickReply && trade == null) {
            BackendStandIn.send(exchange, 404, envelope(false, 404, "Trade " + id + " not found", null));
            return true;
        }
        if (user == null) {
            send(exchange, false, 401, "Not signed in", null);
            return true;
        }
        if (quickReply) {
            Map<String, String> own = sentences.computeIfAbsent(user + ":" + form.get("role_type"), k -> new ConcurrentHashMap<>());
            if (path.endsWith("/modify")) {
                form.forEach((k, v) -> { if (k.startsWith("sentence")) own.put(k, v); });
                send(exchange, true, 0, "", null);
            } else {
                Map<String, Object> both = new LinkedHashMap<>();
                both.put("buyer", sentences.getOrDefault(user + ":BUYER", Map.of()));
                both.put("seller", sentences.getOrDefault(user + ":SELLER", Map.of()));
                send(exchange, true, 0, "", both);
            }
            return true;
        }
        String action = bio ? "confirm" : realName ? path.substring(3) : m.group(2) == null ? "detail" : m.group(2);
        if (!(user.equals(party(trade, "buyer")) || user.equals(party(trade, "seller")))) {
            send(exchange, false, 404, "Trade " + id + " not found", null);
            return true;
        }
        boolean buyer = user.equals(party(trade, "buyer"));
        String stage = (String) trade.get("stage");
        String token = exchange.getRequestHeaders().getFirst("Authorization").replaceFirst("^Bearer ", "");
        Map<String, Object> other = (Map<String, Object>) trade.get(buyer ? "seller" : "buyer");
        switch (action) {
            case "detail":
                break;
            case "real_name/collect":
            case "real_name/confirm":
                boolean collect = action.endsWith("collect");
                Object held = collect ? "" : other.get("display_real_name");
                if (!Boolean.TRUE.equals(other.get("collect_real_name")) || form.get("real_name") == null
                        || held == null || !collect && !held.equals(form.get("real_name"))) {
                    send(exchange, false, 4004, "No such real name is asked for", null);
                    return true;
                }
                other.put(collect ? "display_real_name" : "real_name_same", collect ? form.get("real_name") : Boolean.parseBoolean(form.get("same")));
                send(exchange, true, 0, "", null);
                return true;
            case "paid":
                if (!buyer) {
                    send(exchange, false, 4003, "Only the buyer can mark the order paid", null);
                    return true;
                }
                if (!stage.equals("PLACED_ORDER")) {
                    send(exchange, false, 4004, "The order is " + stage + " and cannot be paid", null);
                    return true;
                }
                move(trade, "BUYER_PAID", buyer);
                break;
            case "confirm":
                if (buyer) {
                    send(exchange, false, 4003, "Only the seller can release the coin", null);
                    return true;
                }
                if (!OPEN.contains(stage)) {
                    send(exchange, false, 4004, "The order is " + stage + " and cannot be released", null);
                    return true;
                }
                if (bio ? !AccountEndpoints.checkBiometric(token, "PAYMENT", form.get("identifier"), form.get("sign"))
                        : form.get("password") == null || !form.get("password").equals(AccountEndpoints.paymentPassword(token))) {
                    send(exchange, false, bio ? 1208 : 1303, bio ? "The biometric signature does not check out"
                            : "Wrong payment password", null);
                    return true;
                }
                move(trade, "SELLER_CONFIRMED", buyer);
                break;
            case "cancel":
                if (!OPEN.contains(stage) || stage.equals("BUYER_PAID") && !buyer) {
                    send(exchange, false, 4004, "The order is " + stage + " and cannot be cancelled by you", null);
                    return true;
                }
                move(trade, stage.equals("BUYER_PAID") ? "PAID_CLOSED" : "CLOSED", buyer);
                trade.put("cancel_reason", form.get("reason"));
                trade.put("cancelled_by", user);
                long cancels = OrderListEndpoints.trades().stream().filter(t -> user.equals(t.get("cancelled_by"))).count();
                Map<String, Object> body = envelope(true, 0, "", timed(trade));
                // The buyer is told how many orders they have cancelled.
                body.put("tip", buyer && cancels > 1 ? "You have cancelled " + cancels + " orders" : null);
                BackendStandIn.send(exchange, 200, body);
                return true;
            case "restart":
                if (!stage.equals("CLOSED") && !stage.equals("EXPIRED")) {
                    send(exchange, false, 4004, "Only a closed order can restart; this one is " + stage, null);
                    return true;
                }
                move(trade, "PLACED_ORDER", buyer);
                break;
            case "leave_feedback":
                String done = buyer ? "SELLER_COMMENTED" : "BUYER_COMMENTED";
                if (!stage.equals("SELLER_CONFIRMED") && !stage.equals(done)) {
                    send(exchange, false, 4004, "The order is " + stage + " and cannot take your feedback", null);
                    return true;
                }
                trade.put((buyer ? "buyer" : "seller") + "_feedback", Map.of("trust", form.get("trust"), "feedback", form.get("feedback")));
                move(trade, stage.equals(done) ? "FINISHED" : buyer ? "BUYER_COMMENTED" : "SELLER_COMMENTED", buyer);
                break;
            default:
                send(exchange, false, 404, "No trade action " + action, null);
                return true;
        }
        send(exchange, true, 0, "", timed(trade));
        return true;
    }

    private static Map<String, Object> timed(Map<String, Object> trade) {
        long window = ModelEndpoints.paymentDeadline((String) trade.get("advertisement_type"), (String) trade.get("currency")) * 1000L;
        long since = (Long) trade.getOrDefault("updated", trade.get("created"));
        trade.put("server_timestamp", System.currentTimeMillis());
        trade.put("expiration", since + window);
        trade.put("complaint_limit_timestamp", "BUYER_PAID".equals(trade.get("stage")) ? since + window : 0L);
        return trade;
    }

    private static String party(Map<String, Object> trade, String side) {
        return (String) ((Map<?, ?>) trade.get(side)).get("id");
    }

    private static void move(Map<String, Object> trade, String stage, boolean buyer) {
        trade.put("stage", stage);
        trade.put("raw_stage", stage);
        trade.put("updated", System.currentTimeMillis());
        String extra = JSON.createObjectNode().put("chat_id", (String) trade.get("chat_id")).put("type", buyer ? "BUY" : "SELL").toString();
        BackendStandIn.im.system(party(trade, buyer ? "seller" : "buyer"), "Order " + trade.get("id") + ": " + stage, extra);
    }

    /** The trade asks the other party for the real name of its buyer or seller (side). */
    public static void askRealName(String id, String side) {
        ((Map<String, Object>) OrderListEndpoints.trade(id).get(side)).put("collect_real_name", true);
    }

    public static void clear() {
        sentences.clear();
    }

    private static Map<String, Object> envelope(boolean success, int code, String message, Object data) {
        return BackendStandIn.envelope(success, code, message, data);
    }

    private static void send(HttpExchange exchange, boolean success, int code, String message, Object data) throws IOException {
        BackendStandIn.send(exchange, 200, envelope(success, code, message, data));
    }
}
