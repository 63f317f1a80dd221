/*
 * A stand-in for the app's market-data WebSocket (ws/market), which cannot be had here. A small
 * WebSocket server (OkHttp's MockWebServer) on a free localhost port, which the app reaches through
 * the system property coincola.market_url. It takes the app's subscribe and unsubscribe requests
 * ({channel, event, ...}) for the channels ticker (a symbol, or a quote_currency), market_depth
 * (symbol, levels, price_precision), trade (symbol) and kline (symbol, interval). Each
 * subscription gets its channel's push ({channel, data}) at once, and again whenever it changes:
 * the pushes are computed from ExchangeEndpoints' order book and trades, looked at every 200 ms.
 */
package com.jalnevik.coincola.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class MarketFeedStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static String url;
    /** The open connections, each with its subscriptions: request by key, and the push last sent. */
    private static final Set<Connection> connections = ConcurrentHashMap.newKeySet();

    /**
     * Starts the feed once per class loader and points the app at it; returns its URL. Each later
     * start (a test's new Application) closes the connections of the apps before it.
     */
    public static synchronized String start() throws IOException {
        connections.forEach(c -> c.socket.close(1001, "A new app starts"));
        connections.clear();
        if (url == null) {
            MockWebServer server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return request.getPath().equals("/ws/market") ? new MockResponse().withWebSocketUpgrade(new Connection())
                            : new MockResponse().setResponseCode(404);
                }
            });
            server.start(InetAddress.getLoopbackAddress(), 0);
            ScheduledExecutorService poll = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "market-feed-stand-in");
                t.setDaemon(true);
                return t;
            });
            poll.scheduleWithFixedDelay(() -> connections.forEach(Connection::pushChanges), 200, 200, TimeUnit.MILLISECONDS);
            url = "ws://localhost:" + server.getPort() + "/ws/market";
        }
        System.setProperty("coincola.market_url", url);
        return url;
    }

    private static final class Connection extends WebSocketListener {
        private final Map<String, Map<String, Object>> subscriptions = new ConcurrentHashMap<>();
        private final Map<String, String> sent = new ConcurrentHashMap<>();
        private WebSocket socket;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            connections.add(this);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onMessage(WebSocket webSocket, String text) {
            try {
                Map<String, Object> request = JSON.readValue(text, Map.class);
                Map<String, Object> key = new LinkedHashMap<>(request);
                key.remove("event");
                String k = JSON.writeValueAsString(key);
                if ("subscribe".equals(request.get("event"))) {
                    subscriptions.put(k, request);
                    sent.remove(k);
                    pushChanges();
                } else {
                    subscriptions.remove(k);
                    sent.remove(k);
                }
            } catch (IOException | RuntimeException e) {
                webSocket.send("{\"error\":" + JSON.valueToTree(String.valueOf(e.getMessage())) + "}");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            connections.remove(this);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            connections.remove(this);
        }

        /** Sends each subscription's push that differs from the one last sent to it. */
        synchronized void pushChanges() {
            subscriptions.forEach((k, request) -> {
                try {
                    Object data = data(request);
                    if (data == null) return;
                    String push = JSON.writeValueAsString(Map.of("channel", request.get("channel"), "data", data));
                    if (!push.equals(sent.get(k)) && socket.send(push)) sent.put(k, push);
                } catch (IOException | RuntimeException e) {
                    socket.send("{\"error\":" + JSON.valueToTree(String.valueOf(e.getMessage())) + "}");
                }
            });
        }
    }

    /** A channel's data for a subscription; null for a market that has had no order. */
    private static Object data(Map<String, Object> request) {
        String symbol = (String) request.get("symbol");
        switch ((String) request.get("channel")) {
            case "ticker":
                List<Map<String, Object>> tickers = new ArrayList<>();
                for (String s : ExchangeEndpoints.symbols()) {
                    if (s.equals(symbol) || s.endsWith("_" + request.get("quote_currency"))) tickers.add(ExchangeEndpoints.ticker(s));
                }
                if (tickers.isEmpty()) return null;
                Map<String, Object> ticker = new LinkedHashMap<>();
                ticker.put("symbol", symbol);
                ticker.put("quote_currency", request.get("quote_currency"));
                ticker.put("tickers", tickers);
                return ticker;
            case "market_depth":
                return ExchangeEndpoints.book(symbol, (Integer) request.get("levels"), (Integer) request.get("price_precision"));
            case "trade":
                return Map.of("symbol", symbol, "trades", ExchangeEndpoints.trades(symbol, 20));
            case "kline":
                String interval = (String) request.get("interval");
                List<List<Object>> candles = ExchangeEndpoints.candles(symbol, interval, 0, 2);
                return candles.isEmpty() ? null : Map.of("symbol", symbol, "interval", interval, "candles", candles);
            default:
                throw new IllegalArgumentException("No channel " + request.get("channel"));
        }
    }
}
