/*
 * The backend stand-in's endpoints for live news, red packets and user profiles.
 * News: POST lives/list pages the flashes newest first, after the id of the last one shown.
 * Red packets: POST user_red_packet/send takes a ticket (each used once), checks the signed-in
 * account's payment password (AccountEndpoints'; SHA-256 hex, as the app sends it), the count
 * (1 to 500) and the sender's OTC balance (CoreEndpoints' balances), then takes the quantity from
 * that balance. A refusal carries a fresh ticket_id for the retry. POST
 * exchange/market/currency/price gives the coins' prices in a fiat.
 * Profiles: POST user/{id}/profile, user/{id}/block|unblock|distrust (trust is BackendStandIn's),
 * v2/user/{id}/advertisements by side and status, and user/{id}/trades (the signed-in user's trades
 * with that user), for the users the tests add and for AccountEndpoints' accounts (the profile
 * from the account: name, avatar, sign-up time, contacts and KYC state, and the count of its
 * finished trades; no trust or feedback score is kept for it). POST user/trusting|trusted|blocking
 * pages the users the signed-in user trusts, those who trust the user (addTruster) and those the
 * user blocked, by id, limit and offset.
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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SocialEndpoints {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern USER = Pattern.compile("(v2/)?user/([^/]+)/(profile|block|unblock|distrust|advertisements|trades)");

    private static final List<Map<String, Object>> news = new CopyOnWriteArrayList<>();
    /** The coins' prices by fiat, e.g. CNY -> {BTC: 400000}. */
    private static final Map<String, Map<String, String>> prices = new ConcurrentHashMap<>();
    private static final Set<String> usedTickets = ConcurrentHashMap.newKeySet();
    /** The red packets sent, each as its form fields. */
    private static final List<Map<String, String>> redPackets = new CopyOnWriteArrayList<>();
    private static final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private static final List<Map<String, Object>> ads = new CopyOnWriteArrayList<>();
    /** The signed-in user's trades, each with the other user's id under "with". */
    private static final List<Map<String, Object>> trades = new CopyOnWriteArrayList<>();
    private static final Set<String> blocked = ConcurrentHashMap.newKeySet();
    /** Ids of the users who trust the signed-in user. */
    private static final Set<String> trustedBy = ConcurrentHashMap.newKeySet();

    private final Set<String> trusted;

    SocialEndpoints(Set<String> trusted) {
        this.trusted = trusted;
    }

    public static void publishNews(int id, String title, String content, String source, long created) {
        news.add(new LinkedHashMap<>(Map.of("id", id, "title", title, "content", content, "source", source,
                "created", created)));
    }

    public static void setPrice(String fiat, String coin, String price) {
        prices.computeIfAbsent(fiat, f -> new ConcurrentHashMap<>()).put(coin, price);
    }

    public static List<Map<String, String>> redPackets() {
        return redPackets;
    }

    public static void addUser(String id, String name, int tradeCount) {
        users.put(id, Map.of("id", id, "name", name, "avatar", "", "created", 1_600_000_000_000L,
                "authentication", Map.of("email", true, "mobile", false, "verification_stage", "VERIFIED"),
                "reputation", Map.of("trade_count", String.valueOf(tradeCount), "trusted_count", "0",
                        "feedback_score", "100")));
    }

    public static void addAd(String userId, String id, String side, String coin, String price) {
        Map<String, Object> ad = new LinkedHashMap<>();
        ad.put("id", id);
        ad.put("user", userId);
        ad.put("country_code", "SG");
        ad.put("crypto_currency", coin);
        ad.put("currency", "SGD");
        ad.put("price", new BigDecimal(price));
        ad.put("min_amount", BigDecimal.valueOf(100));
        ad.put("max_amount", BigDecimal.valueOf(5000));
        ad.put("payment_providers", List.of());
        ad.put("created", System.currentTimeMillis());
        ad.put("type", side);
        ad.put("status", "ONLINE");
        ad.put("advertisement_type", "GENERAL");
        ads.add(ad);
    }

    public static void addTrade(String withUser, String id, String coin, String quantity) {
        trades.add(Map.of("with", withUser, "id", id, "crypto_currency", coin, "quantity", new BigDecimal(quantity),
                "currency", "SGD", "amount", new BigDecimal(quantity).multiply(BigDecimal.valueOf(90000)),
                "created", "2024-01-02 10:00"));
    }

    public static void addTruster(String userId) {
        trustedBy.add(userId);
    }

    public static boolean isBlocked(String userId) {
        return blocked.contains(userId);
    }

    /** Answers path if it is one of these endpoints; false otherwise. */
    boolean handle(HttpExchange exchange, String path, Map<String, String> form, String baseUrl) throws IOException {
        Matcher m;
        if (path.equals("lives/list")) {
            int after = Integer.parseInt(form.getOrDefault("id", "0"));
            List<Map<String, Object>> page = new ArrayList<>(news);
            page.sort(Comparator.comparing(n -> -(Integer) n.get("id")));
            page.removeIf(n -> after > 0 && (Integer) n.get("id") >= after);
            int limit = Integer.parseInt(form.getOrDefault("limit", "20"));
            sendJson(exchange, ok(Map.of("lives", page.subList(0, Math.min(limit, page.size())))));
        } else if (path.equals("exchange/market/currency/price")) {
            sendJson(exchange, ok(prices.getOrDefault(form.get("quote_currency"), Map.of())));
        } else if (path.equals("user_red_packet/send")) {
            sendRedPacket(exchange, form, baseUrl);
        } else if (path.matches("user/(trusting|trusted|blocking)")) {
            Set<String> ids = path.endsWith("trusting") ? trusted : path.endsWith("trusted") ? trustedBy : blocked;
            List<Map<String, Object>> page = new ArrayList<>();
            ids.stream().filter(users::containsKey).sorted().skip(Integer.parseInt(form.getOrDefault("offset", "0")))
                    .limit(Integer.parseInt(form.getOrDefault("limit", "20"))).map(users::get).forEach(u -> page.add(Map.of(
                            "id", u.get("id"), "name", u.get("name"), "avatar", u.get("avatar"), "trade_count",
                            Integer.parseInt((String) ((Map<?, ?>) u.get("reputation")).get("trade_count")))));
            sendJson(exchange, ok(Map.of("total", ids.size(), "users", page)));
        } else if ((m = USER.matcher(path)).matches()) {
            user(exchange, m.group(2), m.group(3), form);
        } else {
            return false;
        }
        return true;
    }

    private void sendRedPacket(HttpExchange exchange, Map<String, String> form, String baseUrl) throws IOException {
        String coin = form.get("crypto_currency");
        BigDecimal quantity = new BigDecimal(form.get("quantity"));
        int number = Integer.parseInt(form.get("number"));
        String available = WalletEndpoints.balance("OTC:" + coin).toPlainString();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? null : auth.replaceFirst("^Bearer ", "");
        String refusal = null;
        int code = 0;
        if (!usedTickets.add(form.get("ticket_id"))) {
            refusal = "Ticket " + form.get("ticket_id") + " was used";
            code = 1002;
        } else if (!AccountEndpoints.hasToken(token) || form.get("password") == null
                || !form.get("password").equals(AccountEndpoints.paymentPassword(token))) {
            refusal = "Wrong payment password";
            code = 1003;
        } else if (number < 1 || number > 500) {
            refusal = "A red packet is split into 1 to 500";
            code = 1004;
        } else if (new BigDecimal(available).compareTo(quantity) < 0) {
            refusal = "Insufficient " + coin + " balance: " + available + " available";
            code = 20001;
        }
        if (refusal != null) {
            Map<String, Object> body = BackendStandIn.envelope(false, code, refusal, null);
            body.put("ticket_id", "R" + UUID.randomUUID());
            sendJson(exchange, body);
            return;
        }
        WalletEndpoints.setBalance("OTC:" + coin, new BigDecimal(available).subtract(quantity).toPlainString());
        redPackets.add(form);
        Map<String, Object> packet = new LinkedHashMap<>();
        packet.put("crypto_currency", coin);
        packet.put("name", form.get("name"));
        packet.put("number", form.get("number"));
        packet.put("quantity", quantity.toPlainString());
        packet.put("url", baseUrl + "red-packet/" + redPackets.size());
        packet.put("wishes", form.get("wishes"));
        packet.put("type", 0);
        sendJson(exchange, ok(packet));
    }

    private void user(HttpExchange exchange, String id, String action, Map<String, String> form) throws IOException {
        Map<String, Object> user = users.containsKey(id) ? users.get(id) : account(id);
        if (user == null) {
            sendJson(exchange, BackendStandIn.envelope(false, 404, "No user " + id, null));
            return;
        }
        switch (action) {
            case "profile":
                long count = trades.stream().filter(t -> id.equals(t.get("with"))).count();
                sendJson(exchange, ok(Map.of("user", user, "block", blocked.contains(id), "trust", trusted.contains(id),
                        "trade_count", count)));
                return;
            case "block":
                sendJson(exchange, blocked.add(id) ? ok(null) : BackendStandIn.envelope(false, 3102, id + " is already blocked", null));
                return;
            case "unblock":
                blocked.remove(id);
                sendJson(exchange, ok(null));
                return;
            case "distrust":
                trusted.remove(id);
                sendJson(exchange, ok(null));
                return;
            case "advertisements":
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> ad : ads) {
                    if (id.equals(ad.get("user")) && ad.get("type").equals(form.get("type"))
                            && ad.get("status").equals(form.get("status"))) {
                        Map<String, Object> copy = new LinkedHashMap<>(ad);
                        copy.remove("user");
                        list.add(copy);
                    }
                }
                sendJson(exchange, ok(Map.of("advertisements", list, "total", list.size())));
                return;
            default:
                List<Map<String, Object>> with = new ArrayList<>();
                for (Map<String, Object> t : trades) {
                    if (id.equals(t.get("with"))) {
                        Map<String, Object> copy = new LinkedHashMap<>(t);
                        copy.remove("with");
                        with.add(copy);
                    }
                }
                sendJson(exchange, ok(Map.of("trades", with, "total", with.size())));
        }
    }

    /** The public profile of AccountEndpoints' account with this id, with its finished trades' count; null when none has it. */
    private static Map<String, Object> account(String id) {
        String token = AccountEndpoints.tokenOfId(id);
        if (token == null) return null;
        Map<String, Object> account = AccountEndpoints.user(token);
        Map<?, ?> auth = (Map<?, ?>) account.get("authentication");
        long trades = OrderListEndpoints.trades().stream().filter(t -> OrderListEndpoints.STAGES.get("FINISHED").contains(t.get("stage"))
                && (id.equals(((Map<?, ?>) t.get("buyer")).get("id")) || id.equals(((Map<?, ?>) t.get("seller")).get("id")))).count();
        return Map.of("id", id, "name", account.get("name"), "avatar", account.get("avatar"), "created", AccountEndpoints.created(token),
                "authentication", Map.of("email", auth.get("email"), "mobile", auth.get("mobile"), "verification_stage", auth.get("verification_stage")),
                "reputation", Map.of("trade_count", String.valueOf(trades), "trusted_count", "0", "feedback_score", "0"));
    }

    private static Map<String, Object> ok(Object data) {
        return BackendStandIn.envelope(true, 0, "", data);
    }

    private static void sendJson(HttpExchange exchange, Map<String, Object> body) throws IOException {
        ModelEndpoints.send(exchange, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
    }
}
