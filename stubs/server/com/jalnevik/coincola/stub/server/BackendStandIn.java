/*
 * A stand-in for the app's backend, which cannot be had here. It serves the API under one base URL
 * on a free localhost port, answering in the backend's envelope {success, code, message, data}, or
 * with an HTTP error whose JSON body carries the message. It keeps its state in memory and
 * computes every answer from that state and the request. It serves only the endpoints that the
 * tests call; later work adds more.
 */
package com.jalnevik.coincola.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStandIn {

    private static final Pattern TRUST = Pattern.compile("user/([^/]+)/trust");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static String baseUrl;

    private final AtomicLong tickets = new AtomicLong();
    /** Balances by account ("OTC:BTC", "EXCHANGE:BTC", "MARGIN:BTC_USDT:BTC"). */
    private final Map<String, BigDecimal> balances = new ConcurrentHashMap<>();
    /** Ids of the users the signed-in user trusts. */
    private final Set<String> trusted = ConcurrentHashMap.newKeySet();
    private final ModelEndpoints model = new ModelEndpoints();
    static final ImEndpoints im = new ImEndpoints();
    private final CoreEndpoints core = new CoreEndpoints();
    private final OrderListEndpoints orders = new OrderListEndpoints();
    private final SocialEndpoints social = new SocialEndpoints(trusted);
    private final HelpEndpoints help = new HelpEndpoints();
    private final AccountEndpoints account = new AccountEndpoints();
    private final ExchangeEndpoints exchangeEndpoints = new ExchangeEndpoints(balances);
    private final WalletEndpoints wallet = new WalletEndpoints(balances);

    /**
     * Starts the stand-in once per class loader (Robolectric gives each sandbox its own) and points
     * the app at it through the system property coincola.base_url, which a stand-in of another
     * sandbox may have taken over; returns its base URL.
     */
    public static synchronized String start() throws IOException {
        if (baseUrl == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            BackendStandIn standIn = new BackendStandIn();
            // A handler that throws would leave its request unanswered until the client times out: it gets a 500.
            server.createContext("/", exchange -> {
                try {
                    standIn.handle(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, envelope(false, 500, String.valueOf(e), null));
                }
            });
            // The IM's long polls wait in their handler: each request gets its own thread.
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        }
        System.setProperty("coincola.base_url", baseUrl);
        MarketFeedStandIn.start();
        return baseUrl;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = form(body);
        Matcher m;
        if (path.equals("ticket/id")) {
            Map<String, Object> ticket = new HashMap<>();
            ticket.put("ticket_id", "T" + tickets.incrementAndGet());
            ticket.put("timestamp", System.currentTimeMillis());
            send(exchange, 200, envelope(true, 0, "", ticket));
        } else if (path.equals("account/asset/transfer")) {
            transfer(exchange, form);
        } else if ((m = TRUST.matcher(path)).matches()) {
            boolean added = trusted.add(m.group(1));
            send(exchange, 200, added ? envelope(true, 0, "", null)
                    : envelope(false, 3101, "User " + m.group(1) + " is already trusted", null));
        } else if (!TradeEndpoints.handle(exchange, path, form) && !model.handle(exchange, path, form, baseUrl) && !im.handle(exchange, path, form)
                && !PickerEndpoints.handle(exchange, path, form)
                && !core.handle(exchange, path, body, baseUrl)
                && !orders.handle(exchange, path, form)
                && !NftEndpoints.handle(exchange, path, form)
                && !social.handle(exchange, path, form, baseUrl)
                && !help.handle(exchange, path, body)
                && !account.handle(exchange, path, form, body)
                && !SecurityEndpoints.handle(exchange, path, form, body)
                && !LoginEndpoints.handle(exchange, path, form)
                && !AdEndpoints.handle(exchange, path, form, body)
                && !exchangeEndpoints.handle(exchange, path, form)
                && !HomeEndpoints.handle(exchange, path, body)
                && !KycEndpoints.handle(exchange, path, body)
                && !wallet.handle(exchange, path, form)) {
            send(exchange, 404, envelope(false, 404, "No endpoint " + exchange.getRequestMethod() + " /" + path, null));
        }
    }

    /** type is FROM_TO_TO, e.g. OTC_TO_EXCHANGE; a margin end names its symbol in from_symbol or to_symbol. */
    private void transfer(HttpExchange exchange, Map<String, String> form) throws IOException {
        String coin = form.get("crypto_currency");
        String[] ends = form.get("type").split("_TO_");
        String from = account(ends[0], form.get("from_symbol"), coin);
        String to = account(ends[1], form.get("to_symbol"), coin);
        BigDecimal quantity = new BigDecimal(form.get("quantity"));
        BigDecimal available = balances.getOrDefault(from, BigDecimal.ZERO);
        if (available.compareTo(quantity) < 0) {
            send(exchange, 200, envelope(false, 20001,
                    "Insufficient " + coin + " balance: " + available.toPlainString() + " available", null));
            return;
        }
        WalletEndpoints.move(from, to, coin, quantity);
        send(exchange, 200, envelope(true, 0, "", null));
    }

    private static String account(String type, String symbol, String coin) {
        return type.equals("MARGIN") ? type + ":" + symbol + ":" + coin : type + ":" + coin;
    }

    static Map<String, Object> envelope(boolean success, int code, String message, Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", success);
        body.put("code", code);
        body.put("message", message);
        body.put("data", data);
        return body;
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
