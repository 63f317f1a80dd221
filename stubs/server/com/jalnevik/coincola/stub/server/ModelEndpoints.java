/*
 * The backend stand-in's endpoints for the app's model layer.
 * Configs: the remote config (GET asset-info, a bare RemoteConfigBean), the zipped config index
 * (conf/universal/file_directory.zip holding config_list.json) and the zipped platform config it
 * points at (with the message templates of the chat before an order). The configs are held in memory; the index is computed from the platform config on
 * each request: its download URL, its updated_at and the MD5 of the JSON inside the zip. The platform
 * config holds its fiat entries (payment deadlines, red-packet limits, ad minimum amounts, chat
 * templates) for CNY and for USD, the app's default fiat, the gift-card payment deadlines for EUR
 * and USD, and its share links for the English app
 * (the screenshot share reads them by the app's language, the others by language and country).
 * Sign-up codes: POST v1/email/code/request (email) sends a code to a well-formed address, which
 * the answer gives back trimmed and in lower case (AccountEndpoints issues the code).
 */
package com.jalnevik.coincola.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ModelEndpoints {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final Map<String, Object> remoteConfig = Map.of(
            "wallet", Map.of(
                    "otc", List.of("BTC", "USDT"),
                    "exchange", List.of("BTC", "ETH", "USDT"),
                    "coins", Map.of(
                            "BTC", coin(8, network("BTC", "Bitcoin", false, null, true, 8, 2)),
                            "USDT", coin(6,
                                    network("ERC20", "Ethereum", false, null, false, 6, 12),
                                    network("TRC20", null, true, "Memo", true, 6, 20)))),
            "exchange_market", Map.of(
                    "quotes", List.of("USDT", "BTC"),
                    "quote_symbols", Map.of("USDT", List.of("BTC_USDT", "ETH_USDT"), "BTC", List.of("ETH_BTC")),
                    "symbols", Map.of(
                            "BTC_USDT", symbol(true, 2, 6, 4),
                            "ETH_USDT", symbol(false, 2, 5, 4),
                            "ETH_BTC", symbol(true, 6, 4, 8))));

    private static final Map<String, Object> platformConfig = Map.of(
            "updated_at", 1_700_000_000_000L,
            "otc", Map.of("CNY", Map.of("payment_deadline", Map.of("ALIPAY", 900, "BANKTRANSFER", 1500)),
                    "USD", Map.of("payment_deadline", Map.of("PAYPAL", 900, "BANKTRANSFER", 1800))),
            "gift_card", Map.of("EUR", Map.of("payment_deadline", Map.of("ITUNES", 1800, "STEAM", 3600)),
                    "USD", Map.of("payment_deadline", Map.of("ITUNES", 1800, "STEAM", 3600))),
            "red_packet", Map.of("min_limit", Map.of("CNY", "1", "USD", "0.2"), "max_limit", Map.of("CNY", "5000", "USD", "800"),
                    "single_max_limit", Map.of("CNY", "200", "USD", "30")),
            "GENERAL", Map.of("min_amount", Map.of("CNY", 100, "USD", 15)),
            "chat_before_order", Map.of("GENERAL", Map.of("CNY", Map.of("ad_sell", Map.of(
                    "customer", Map.of("en", List.of("Is this ad still open?", "Which bank do you take?")),
                    "advertiser", Map.of("en", List.of("Please pay within the time limit."))), "ad_buy", Map.of(
                    "customer", Map.of("en", List.of("Can I sell you 500 CNY of it?")),
                    "advertiser", Map.of("en", List.of("Please send the coin first.")))),
                    "USD", Map.of("ad_sell", Map.of(
                    "customer", Map.of("en", List.of("Is this ad still open?", "Do you take PayPal?")),
                    "advertiser", Map.of("en", List.of("Please pay within the time limit."))), "ad_buy", Map.of(
                    "customer", Map.of("en", List.of("Can I sell you 100 USD of it?")),
                    "advertiser", Map.of("en", List.of("Please send the coin first.")))))),
            "share_url", Map.of("en-US", Map.of("h5_page", "https://share.example/en", "news", "https://share.example/en/news"),
                    "en", Map.of("screenshots", "https://share.example/en/screenshots")));

    /**
     * The shortest payment deadline, in seconds, that the platform config gives an ad type
     * (GIFT_CARD ads read "gift_card", the others "otc") in the fiat currency; 0 when it gives none.
     */
    static int paymentDeadline(String adType, String currency) {
        Map<?, ?> byCurrency = (Map<?, ?>) platformConfig.get("GIFT_CARD".equals(adType) ? "gift_card" : "otc");
        Map<?, ?> deadlines = byCurrency.containsKey(currency)
                ? (Map<?, ?>) ((Map<?, ?>) byCurrency.get(currency)).get("payment_deadline") : Map.of();
        return deadlines.values().stream().mapToInt(d -> (Integer) d).min().orElse(0);
    }

    /** Answers path if it is one of these endpoints; false otherwise. */
    boolean handle(HttpExchange exchange, String path, Map<String, String> form, String baseUrl) throws IOException {
        switch (path) {
            case "v1/email/code/request":
                String email = form.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    send(exchange, "application/json", JSON.writeValueAsBytes(
                            BackendStandIn.envelope(false, 1001, "Invalid email: " + form.get("email"), null)));
                } else {
                    AccountEndpoints.issueCode(email);
                    send(exchange, "application/json", JSON.writeValueAsBytes(
                            BackendStandIn.envelope(true, 0, "", Map.of("normalized_account", email, "email", email))));
                }
                return true;
            case "asset-info":
                send(exchange, "application/json", JSON.writeValueAsBytes(remoteConfig));
                return true;
            case "conf/universal/file_directory.zip":
                byte[] platform = JSON.writeValueAsBytes(platformConfig);
                Map<String, Object> entry = Map.of("md5", md5(platform),
                        "updated_at", platformConfig.get("updated_at"),
                        "download_url", baseUrl + "conf/platform_global.zip");
                send(exchange, "application/zip",
                        zip("config_list.json", JSON.writeValueAsBytes(Map.of("global", Map.of("platform_global", entry)))));
                return true;
            case "conf/platform_global.zip":
                send(exchange, "application/zip", zip("platform_global.json", JSON.writeValueAsBytes(platformConfig)));
                return true;
            default:
                return false;
        }
    }

    private static Map<String, Object> coin(int precision, Object... networks) {
        return Map.of("icon", "", "precision", precision, "networks", List.of(networks));
    }

    private static Map<String, Object> network(String tokenType, String chainName, boolean tag, String tagName,
                                               boolean isDefault, int precision, int confirmations) {
        Map<String, Object> network = new java.util.HashMap<>(Map.of("token_type", tokenType, "address_tag", tag,
                "is_default", isDefault, "address_explorer", "https://explorer.example/address/",
                "tx_explorer", "https://explorer.example/tx/", "precision", precision, "deposit_least", "0.001",
                "deposit_confirm", confirmations, "withdraw_least", "0.002", "withdraw_fee", "0.0005"));
        network.put("chain_name", chainName);
        network.put("tag_name", tagName);
        return network;
    }

    /** The remote config's network of coin with tokenType (token_type, chain_name, address_tag ...), or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> coinNetwork(String coin, String tokenType) {
        Map<String, Object> coins = (Map<String, Object>) ((Map<String, Object>) remoteConfig.get("wallet")).get("coins");
        Map<String, Object> config = (Map<String, Object>) coins.get(coin);
        for (Object network : config == null ? List.of() : (List<Object>) config.get("networks")) {
            if (((Map<String, Object>) network).get("token_type").equals(tokenType)) return (Map<String, Object>) network;
        }
        return null;
    }

    private static Map<String, Object> symbol(boolean margin, int price, int qty, int amount) {
        return Map.of("trading_precision", Map.of("limit_price", price, "limit_qty", qty, "limit_amount", amount,
                        "market_amount", amount - 2, "market_qty", qty - 2, "price_step_value", Math.pow(10, -price),
                        "qty_step_value", Math.pow(10, -qty), "amount_step_value", Math.pow(10, -amount)),
                "depth_price_precision", List.of(price, price - 1), "margin_support", margin,
                "order_type", List.of("LIMIT", "MARKET"));
    }

    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] content) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
