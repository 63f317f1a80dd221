/*
 * The backend stand-in's endpoints for the order lists: each user's trades (orders) with their
 * stage, side, coin, amount and time, listed by stage group (UNDERWAY, FINISHED, CANCELLED),
 * filtered by coin, side, day range and amount range, newest first and paged; and the coins a
 * scene offers, for the filters' coin chooser. The signed-in user is the account of
 * AccountEndpoints whose token comes in the Authorization header; a trade names its parties by
 * their accounts' current nicknames.
 */
package com.jalnevik.coincola.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class OrderListEndpoints {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    static final Map<String, Set<String>> STAGES = Map.of(
            "UNDERWAY", Set.of("PLACED_ORDER", "BUYER_PAID"),
            "FINISHED", Set.of("SELLER_CONFIRMED", "BUYER_COMMENTED", "SELLER_COMMENTED", "FINISHED"),
            "CANCELLED", Set.of("CLOSED", "PAID_CLOSED", "EXPIRED"));

    private static final AtomicLong ids = new AtomicLong();
    /** Every trade, each naming its buyer and seller. */
    private static final List<Map<String, Object>> trades = new CopyOnWriteArrayList<>();
    /** The coins each scene (OTC_GENERAL ...) offers. */
    private static final Map<String, List<String>> sceneCoins = new ConcurrentHashMap<>();

    /**
     * A trade between user and peer, user buying when side is BUY; stage is a RawStage name that
     * Stage shares. Returns the trade's id.
     */
    public static String addTrade(String userId, String peerId, String side, String coin, String amount,
                                  String quantity, String stage, long created) {
        String id = String.valueOf(ids.incrementAndGet());
        boolean buying = side.equals("BUY");
        Map<String, Object> trade = new LinkedHashMap<>();
        trade.put("id", id);
        trade.put("chat_id", "chat" + id);
        trade.put("crypto_currency", coin);
        trade.put("amount", new BigDecimal(amount));
        trade.put("quantity", new BigDecimal(quantity));
        trade.put("currency", "USD");
        trade.put("advertisement_type", "GENERAL");
        trade.put("stage", stage);
        trade.put("raw_stage", stage);
        trade.put("created", created);
        trade.put("buyer", AccountEndpoints.named(buying ? userId : peerId));
        trade.put("seller", AccountEndpoints.named(buying ? peerId : userId));
        trades.add(trade);
        return id;
    }

    /** The trade with that id, or null. */
    static Map<String, Object> trade(String id) {
        return trades.stream().filter(t -> t.get("id").equals(id)).findFirst().orElse(null);
    }

    static List<Map<String, Object>> trades() {
        return trades;
    }

    /** The id of the signed-in account (AccountEndpoints') by the token in the request's Authorization header, or null. */
    static String user(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? null : auth.replaceFirst("^Bearer ", "");
        return AccountEndpoints.hasToken(token) ? AccountEndpoints.id(token) : null;
    }

    public static void clear() {
        trades.clear();
    }

    public static void setSceneCoins(String scene, List<String> coins) {
        sceneCoins.put(scene, coins);
    }

    boolean handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        switch (path) {
            case "v1/trade/list":
                String user = user(exchange);
                if (user == null) {
                    send(exchange, BackendStandIn.envelope(false, 401, "Not signed in", null));
                } else {
                    send(exchange, BackendStandIn.envelope(true, 0, "", list(user, form)));
                }
                return true;
            case "scene/crypto_currency":
                List<Map<String, String>> coins = new ArrayList<>();
                sceneCoins.getOrDefault(form.get("scene"), List.of()).forEach(c -> coins.add(Map.of("code", c)));
                send(exchange, BackendStandIn.envelope(true, 0, "", Map.of("crypto_currencies", coins)));
                return true;
            default:
                return false;
        }
    }

    /** The user's trades that the form selects: {total, trades} with one page of them. */
    private static Map<String, Object> list(String user, Map<String, String> form) {
        Set<String> stages = STAGES.getOrDefault(form.get("stage"), Set.of());
        String coin = form.getOrDefault("crypto_currency", "ALL");
        String type = form.getOrDefault("type", "ALL");
        List<Map<String, Object>> matched = new ArrayList<>();
        for (Map<String, Object> trade : trades) {
            String buyer = (String) ((Map<?, ?>) trade.get("buyer")).get("id");
            String seller = (String) ((Map<?, ?>) trade.get("seller")).get("id");
            long created = (Long) trade.get("created");
            BigDecimal amount = (BigDecimal) trade.get("amount");
            if ((user.equals(buyer) || user.equals(seller)) && stages.contains(trade.get("stage"))
                    && (coin.equals("ALL") || coin.equals(trade.get("crypto_currency")))
                    && (type.equals("ALL") || type.equals("BUY") == user.equals(buyer))
                    && (!form.containsKey("from") || created >= Long.parseLong(form.get("from")))
                    // "to" is the start of the last day asked for.
                    && (!form.containsKey("to") || created < Long.parseLong(form.get("to")) + DAY_MS)
                    && (!form.containsKey("min_amount") || amount.compareTo(new BigDecimal(form.get("min_amount"))) >= 0)
                    && (!form.containsKey("max_amount") || amount.compareTo(new BigDecimal(form.get("max_amount"))) <= 0)) {
                matched.add(trade);
            }
        }
        matched.sort(Comparator.comparingLong((Map<String, Object> t) -> (Long) t.get("created")).reversed());
        int from = Math.min(matched.size(), Integer.parseInt(form.get("offset")));
        int to = Math.min(matched.size(), from + Integer.parseInt(form.get("limit")));
        return Map.of("total", matched.size(), "trades", matched.subList(from, to));
    }

    private static void send(HttpExchange exchange, Object body) throws IOException {
        ModelEndpoints.send(exchange, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
    }
}
