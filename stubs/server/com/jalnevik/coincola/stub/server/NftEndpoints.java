/*
 * The backend stand-in's NFT endpoints. Each of AccountEndpoints' accounts (named by the token in
 * the request's "Authorization: Bearer" header, and here by its id) holds NFTs, their events
 * (deposits, mints, withdrawals; newest first), withdrawals and an avatar (which becomes the
 * account's, of avatar_type NFT, in its profile); the chains' withdrawal
 * fees are kept here too. The tests set that state; a withdrawal, checked with the account's
 * payment password, moves the NFT out of the user's list and writes its event.
 *
 *   POST nft/list              offset, limit                   -> [NftEntity]
 *   POST nft/detail            nft_id                          -> NftEntity
 *   POST nft/event/list        nft_id (optional), offset, limit -> [NftEvent]
 *   POST nft/event/detail      event_id                        -> NftEvent
 *   POST nft/withdraw/fee      nft_id                          -> {currency, quantity}
 *   POST nft/withdraw          nft_id, address, password (SHA-256 hex), wallet_type
 *   POST nft/set/avatar        nft_id                          -> {url, is_nft}
 *   GET  onelink/share         pid, c, af_channel, deep_link_value, af_dp, af_web_dp -> {url}
 */
package com.jalnevik.coincola.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NftEndpoints {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final class User {
        final List<Map<String, Object>> nfts = new CopyOnWriteArrayList<>();
        final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
        final List<Map<String, String>> withdrawals = new CopyOnWriteArrayList<>();
        volatile String avatar;
    }

    /** The users by account id. */
    private static final Map<String, User> users = new ConcurrentHashMap<>();
    /** The withdrawal fee of each chain: {currency, quantity}. */
    private static final Map<String, Map<String, String>> fees = new ConcurrentHashMap<>();

    private NftEndpoints() {
    }

    private static User user(String userId) {
        return users.computeIfAbsent(userId, id -> new User());
    }

    public static void setWithdrawFee(String chain, String currency, String quantity) {
        fees.put(chain, Map.of("currency", currency, "quantity", quantity));
    }

    /**
     * An NFT (on Ethereum, in collection "<collection>") comes to the user: minted here while its
     * status is MINTING, else deposited from another address, with the event that tells it.
     */
    public static void receive(String userId, String nftId, String collection, String name, String status) {
        User user = user(userId);
        Map<String, Object> nft = new LinkedHashMap<>();
        nft.put("nft_id", nftId);
        nft.put("collection_id", "C-" + collection);
        nft.put("collection_name", collection);
        nft.put("name", name);
        nft.put("description", name + " of " + collection);
        nft.put("chain", "ETH");
        nft.put("chain_name", "Ethereum");
        nft.put("contract", address("contract:" + collection));
        nft.put("token_id", String.valueOf(Math.abs(nftId.hashCode())));
        nft.put("image", "nft/image/" + nftId + ".png");
        nft.put("quantity", "1");
        nft.put("creator", address("creator:" + collection));
        nft.put("owner", address("user:" + userId));
        nft.put("created", String.valueOf(System.currentTimeMillis()));
        nft.put("status", status);
        user.nfts.add(0, nft);
        boolean minting = "MINTING".equals(status);
        addEvent(user, nft, minting ? "MINT" : "DEPOSIT", minting ? (String) nft.get("contract")
                : address("sender:" + nftId), (String) nft.get("owner"), minting ? "MINTING" : "SUCCEED");
    }

    /** The NFTs the user holds now. */
    public static List<Map<String, Object>> nfts(String userId) {
        return new ArrayList<>(user(userId).nfts);
    }

    /** The user's withdrawals: nft_id, address, wallet_type. */
    public static List<Map<String, String>> withdrawals(String userId) {
        return new ArrayList<>(user(userId).withdrawals);
    }

    public static String avatar(String userId) {
        return user(userId).avatar;
    }

    private static void addEvent(User user, Map<String, Object> nft, String type, String from, String to, String status) {
        Map<String, Object> event = new LinkedHashMap<>();
        String id = "E" + (user.events.size() + 1) + "-" + nft.get("nft_id");
        String txid = "SUCCEED".equals(status) ? address("tx:" + id) : null;
        event.put("id", id);
        event.put("nft_id", nft.get("nft_id"));
        event.put("name", nft.get("name"));
        event.put("image", nft.get("image"));
        event.put("type", type);
        event.put("from", from);
        event.put("to", to);
        event.put("chain", nft.get("chain"));
        event.put("chain_name", nft.get("chain_name"));
        event.put("contract", nft.get("contract"));
        event.put("token_id", nft.get("token_id"));
        event.put("quantity", nft.get("quantity"));
        event.put("status", status);
        event.put("txid", txid);
        event.put("txid_url", txid == null ? null : "https://etherscan.io/tx/" + txid);
        event.put("created", String.valueOf(System.currentTimeMillis()));
        user.events.add(0, event);
    }

    /** Answers path if it is one of these endpoints; false otherwise. */
    static boolean handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        if (path.equals("onelink/share")) {
            // A share link that opens the app on the deep link of the query, or the web page.
            String host = exchange.getRequestHeaders().getFirst("Host");
            send(exchange, Map.of("url", "http://" + host + "/onelink/open?" + exchange.getRequestURI().getRawQuery()));
            return true;
        }
        if (!path.startsWith("nft/")) return false;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? null : auth.replaceFirst("^Bearer ", "");
        if (!AccountEndpoints.hasToken(token)) {
            send(exchange, 401, false, 401, "Sign in first", null);
            return true;
        }
        User user = user(AccountEndpoints.id(token));
        Map<String, Object> nft = find(user.nfts, "nft_id", form.get("nft_id"));
        switch (path) {
            case "nft/list":
                send(exchange, page(user.nfts, form));
                return true;
            case "nft/event/list":
                List<Map<String, Object>> events = new ArrayList<>();
                for (Map<String, Object> e : user.events) {
                    if (form.get("nft_id") == null || form.get("nft_id").equals(e.get("nft_id"))) events.add(e);
                }
                send(exchange, page(events, form));
                return true;
            case "nft/event/detail":
                Map<String, Object> event = find(user.events, "id", form.get("event_id"));
                if (event == null) send(exchange, 200, false, 4404, "No such transaction", null);
                else send(exchange, event);
                return true;
            case "nft/detail":
            case "nft/withdraw/fee":
            case "nft/withdraw":
            case "nft/set/avatar":
                if (nft == null) send(exchange, 200, false, 4404, "You hold no NFT " + form.get("nft_id"), null);
                else if (path.equals("nft/detail")) send(exchange, nft);
                else if (path.equals("nft/withdraw/fee")) send(exchange, fees.get((String) nft.get("chain")));
                else if (path.equals("nft/withdraw")) withdraw(exchange, user, nft, form, AccountEndpoints.paymentPassword(token));
                else setAvatar(exchange, user, nft, token);
                return true;
            default:
                return false;
        }
    }

    private static void withdraw(HttpExchange exchange, User user, Map<String, Object> nft, Map<String, String> form,
                                 String paymentPassword) throws IOException {
        String status = (String) nft.get("status");
        if ("MINTING".equals(status) || "CONFIRMING".equals(status)) {
            send(exchange, 200, false, 4409, "The NFT cannot move while " + status.toLowerCase(), null);
        } else if (paymentPassword == null || !paymentPassword.equals(form.get("password"))) {
            send(exchange, 200, false, 4403, "Incorrect payment password", null);
        } else {
            user.nfts.remove(nft);
            user.withdrawals.add(Map.of("nft_id", (String) nft.get("nft_id"), "address", form.get("address"),
                    "wallet_type", String.valueOf(form.get("wallet_type"))));
            addEvent(user, nft, "WITHDRAW", (String) nft.get("owner"), form.get("address"), "CONFIRMING");
            send(exchange, null);
        }
    }

    private static void setAvatar(HttpExchange exchange, User user, Map<String, Object> nft, String token) throws IOException {
        if ("MINTING".equals(nft.get("status"))) {
            send(exchange, 200, false, 4409, "A minting NFT cannot be an avatar", null);
            return;
        }
        user.avatar = (String) nft.get("image");
        AccountEndpoints.setAvatar(token, user.avatar, "NFT");
        send(exchange, Map.of("url", user.avatar, "is_nft", true));
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String key, String value) {
        for (Map<String, Object> item : items) {
            if (item.get(key).equals(value)) return item;
        }
        return null;
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> items, Map<String, String> form) {
        int offset = Math.min(Integer.parseInt(form.get("offset")), items.size());
        int limit = Integer.parseInt(form.get("limit"));
        return new ArrayList<>(items.subList(offset, Math.min(items.size(), offset + limit)));
    }

    /** A 40-hex-digit chain address (or hash) made from seed. */
    private static String address(String seed) {
        return "0x" + AccountEndpoints.encrypt(seed).substring(0, 40);
    }

    private static void send(HttpExchange exchange, Object data) throws IOException {
        send(exchange, 200, true, 0, "", data);
    }

    private static void send(HttpExchange exchange, int status, boolean success, int code, String message, Object data)
            throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(BackendStandIn.envelope(success, code, message, data));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
