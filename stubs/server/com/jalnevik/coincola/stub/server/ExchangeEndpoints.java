/*
 * The backend stand-in's endpoints for the exchange: an order book per symbol (BASE_QUOTE), where
 * the user's limit and market orders match the resting orders at the best price first, moving the
 * user's exchange (or margin) balances as they fill; the orders' lists, details with their fills,
 * cancels, and the exchange account list; the market tickers computed from the fills, and the
 * order book (exchange/market/depth) from the open orders; the market's trades (every match, at the
 * taker's side), the latest of them and the candles of an interval bucketed from them; the coins'
 * published details (w/coin-details/{cc}). The margin twins (exchange/margin/...) work the same on
 * the "MARGIN:symbol:coin" balances. An order placed with a coupon spends it (one of the exchange
 * scene's coupons valid now, else 3201). Resting orders of other traders are placed with addMakerOrder.
 */
package com.jalnevik.coincola.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class ExchangeEndpoints {

    private static final AtomicLong ids = new AtomicLong();
    /** Every order, the user's and the makers', oldest first. */
    private static final List<Map<String, Object>> orders = new CopyOnWriteArrayList<>();
    /** The fills of each of the user's orders, by order id. */
    private static final Map<String, List<Map<String, Object>>> fills = new java.util.concurrent.ConcurrentHashMap<>();
    /** The market's trades, oldest first: symbol, price, volume, side (the taker's), timestamp. */
    private static final List<Map<String, Object>> trades = new CopyOnWriteArrayList<>();
    /** The coins' details as published, by coin. */
    private static final Map<String, Map<String, Object>> coins = new java.util.concurrent.ConcurrentHashMap<>();
    /** BackendStandIn's balances by account ("EXCHANGE:BTC", "MARGIN:BTC_USDT:BTC"). */
    private static Map<String, BigDecimal> balances;

    ExchangeEndpoints(Map<String, BigDecimal> balances) {
        ExchangeEndpoints.balances = balances;
    }

    /** Another trader's resting limit order. */
    public static void addMakerOrder(String symbol, String side, String price, String quantity) {
        Map<String, Object> order = order("maker", "EXCHANGE", symbol, side, "LIMIT", new BigDecimal(price), null, new BigDecimal(quantity));
        order.put("status", "PENDING");
        orders.add(order);
    }

    public static void clear() {
        orders.clear();
        fills.clear();
        trades.clear();
    }

    /** Publishes a coin's details (title, issue_time, total_amount, circulation, links, introduction). */
    public static void publishCoin(String coin, Map<String, Object> details) {
        coins.put(coin, details);
    }

    boolean handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        String business = path.startsWith("exchange/margin/") ? "MARGIN" : "EXCHANGE";
        switch (path.replace("exchange/margin/", "exchange/")) {
            case "exchange/order/create":
                create(exchange, business, form);
                return true;
            case "exchange/order/cancel":
                Map<String, Object> order = find(form.get("id"));
                if (order == null || !active(order)) {
                    reply(exchange, false, 404, "Order " + form.get("id") + " is not open", null);
                } else {
                    cancel(order);
                    reply(exchange, true, 0, "", null);
                }
                return true;
            case "exchange/order/cancel_all":
                for (Map<String, Object> o : orders) {
                    if (mine(o, business) && active(o) && (form.get("symbol") == null || form.get("symbol").equals(o.get("symbol")))) cancel(o);
                }
                reply(exchange, true, 0, "", null);
                return true;
            case "exchange/order/details":
                reply(exchange, true, 0, "", Map.of("fills", fills.getOrDefault(form.get("id"), List.of())));
                return true;
            case "exchange/order/list":
                list(exchange, business, form);
                return true;
            case "exchange/market/ticker/list":
                List<Map<String, Object>> tickers = new ArrayList<>();
                for (String symbol : symbols()) if (symbol.endsWith("_" + form.get("currency"))) tickers.add(ticker(symbol));
                reply(exchange, true, 0, "", Map.of("tickers", tickers));
                return true;
            case "exchange/market/ticker":
                if (symbols().contains(form.get("symbol"))) reply(exchange, true, 0, "", ticker(form.get("symbol")));
                else reply(exchange, false, 404, "No market " + form.get("symbol"), null);
                return true;
            case "exchange/market/depth":
                reply(exchange, true, 0, "", book(form.get("symbol"), Integer.parseInt(form.getOrDefault("levels", "20")),
                        Integer.parseInt(form.getOrDefault("price_precision", "8"))));
                return true;
            case "exchange/market/latest_trade":
                reply(exchange, true, 0, "", Map.of("trades", trades(form.get("symbol"), Integer.parseInt(form.getOrDefault("limit", "20")))));
                return true;
            case "exchange/market/kline":
                reply(exchange, true, 0, "", Map.of("symbol", form.get("symbol"), "interval", form.get("interval"),
                        "candles", candles(form.get("symbol"), form.get("interval"), Long.parseLong(form.getOrDefault("since", "0")),
                                Integer.parseInt(form.getOrDefault("limit", "300")))));
                return true;
            case "exchange/account/list":
                if (business.equals("MARGIN")) return false; // the margin pairs are WalletEndpoints'
                List<Map<String, Object>> accounts = new ArrayList<>();
                balances.forEach((account, available) -> {
                    if (account.startsWith("EXCHANGE:")) accounts.add(Map.of("currency", account.substring(9), "available", available, "holds", held(account)));
                });
                reply(exchange, true, 0, "", Map.of("accounts", accounts));
                return true;
            default:
                if (path.startsWith("w/coin-details/")) {
                    Map<String, Object> coin = coins.get(path.substring("w/coin-details/".length()));
                    reply(exchange, coin != null, coin != null ? 0 : 404, coin != null ? "" : "No details of " + path.substring(15), coin);
                    return true;
                }
                return false;
        }
    }

    /**
     * Checks the balance the order spends (quote for a buy, base for a sell; a market buy spends its
     * amount), matches it against the book and leaves a limit order's rest on the book.
     */
    private static void create(HttpExchange exchange, String business, Map<String, String> form) throws IOException {
        String symbol = form.get("symbol");
        String side = form.get("side");
        String type = form.get("type");
        String[] coins = symbol.split("_");
        boolean buy = side.equals("BUY");
        BigDecimal price = type.equals("LIMIT") ? new BigDecimal(form.get("price")) : null;
        BigDecimal quantity = form.get("quantity") == null ? null : new BigDecimal(form.get("quantity"));
        BigDecimal amount = form.get("amount") == null ? null : new BigDecimal(form.get("amount"));
        BigDecimal cost = buy ? (price != null ? price.multiply(quantity) : amount) : quantity;
        String spent = account(business, symbol, buy ? coins[1] : coins[0]);
        if (cost == null || cost.signum() <= 0) {
            reply(exchange, false, 400, "Enter a quantity", null);
            return;
        }
        if (WalletEndpoints.balance(spent).compareTo(cost) < 0) {
            reply(exchange, false, 20001, "Insufficient " + (buy ? coins[1] : coins[0]) + " balance", null);
            return;
        }
        String coupon = form.get("user_coupon_id");
        if (coupon != null && !CoreEndpoints.useCoupon(coupon, "EXCHANGE")) {
            reply(exchange, false, 3201, "Coupon " + coupon + " cannot be used", null);
            return;
        }
        Map<String, Object> order = order("user", business, symbol, side, type, price, amount, quantity);
        balances.put(spent, WalletEndpoints.balance(spent).subtract(cost));
        order.put("frozen", cost);
        orders.add(order);
        match(order);
        reply(exchange, true, 0, "", view(order));
    }

    private static void match(Map<String, Object> taker) {
        boolean buy = taker.get("side").equals("BUY");
        BigDecimal limit = (BigDecimal) taker.get("price");
        List<Map<String, Object>> book = new ArrayList<>();
        for (Map<String, Object> o : orders) {
            if (o != taker && active(o) && o.get("symbol").equals(taker.get("symbol")) && !o.get("side").equals(taker.get("side"))) book.add(o);
        }
        Comparator<Map<String, Object>> best = Comparator.comparing(o -> (BigDecimal) o.get("price"));
        book.sort(buy ? best : best.reversed());
        for (Map<String, Object> maker : book) {
            BigDecimal price = (BigDecimal) maker.get("price");
            if (limit != null && (buy ? price.compareTo(limit) > 0 : price.compareTo(limit) < 0)) break;
            BigDecimal qty = remaining(maker).min(remaining(taker, price));
            if (qty.signum() <= 0) break;
            fill(taker, price, qty);
            fill(maker, price, qty);
            trades.add(Map.of("symbol", taker.get("symbol"), "price", price.toPlainString(), "volume", qty.stripTrailingZeros().toPlainString(),
                    "side", taker.get("side"), "timestamp", System.currentTimeMillis()));
            if (remaining(maker).signum() == 0) end(maker);
        }
        if (taker.get("type").equals("MARKET") || remaining(taker).signum() == 0) end(taker);
    }

    /** Books one fill of an order: its executed figures, and the user's coins and fees. */
    private static void fill(Map<String, Object> order, BigDecimal price, BigDecimal qty) {
        BigDecimal total = price.multiply(qty);
        order.put("executed_quantity", ((BigDecimal) order.get("executed_quantity")).add(qty));
        order.put("executed_amount", ((BigDecimal) order.get("executed_amount")).add(total));
        order.put("status", "PARTIALLY_FILLED_MATCHING");
        if (!order.get("owner").equals("user")) return;
        boolean buy = order.get("side").equals("BUY");
        String[] coins = ((String) order.get("symbol")).split("_");
        String gotCoin = buy ? coins[0] : coins[1];
        BigDecimal got = buy ? qty : total;
        BigDecimal fee = got.multiply(new BigDecimal("0.001")).setScale(8, RoundingMode.DOWN).stripTrailingZeros();
        balances.merge(account((String) order.get("business"), (String) order.get("symbol"), gotCoin), got.subtract(fee), BigDecimal::add);
        order.put("frozen", ((BigDecimal) order.get("frozen")).subtract(buy ? total : qty));
        order.put("total_fee", ((BigDecimal) order.get("total_fee")).add(fee));
        order.put("fee_currency", gotCoin);
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("created", System.currentTimeMillis());
        f.put("quantity", qty);
        f.put("price", price);
        f.put("amount", total);
        f.put("fee", fee);
        f.put("fee_currency", gotCoin);
        fills.computeIfAbsent((String) order.get("id"), k -> new CopyOnWriteArrayList<>()).add(f);
    }

    /** The quantity still open; for a market buy, what its unspent amount buys at price. */
    private static BigDecimal remaining(Map<String, Object> order, BigDecimal price) {
        if (order.get("quantity") != null) return remaining(order);
        BigDecimal left = ((BigDecimal) order.get("amount")).subtract((BigDecimal) order.get("executed_amount"));
        return left.divide(price, 8, RoundingMode.DOWN);
    }

    private static BigDecimal remaining(Map<String, Object> order) {
        return ((BigDecimal) order.get("quantity")).subtract((BigDecimal) order.get("executed_quantity"));
    }

    /** Ends a filled, market or cancelled order and gives the user back what it still holds. */
    private static void end(Map<String, Object> order) {
        boolean filled = order.get("quantity") != null && remaining(order).signum() == 0;
        boolean any = ((BigDecimal) order.get("executed_quantity")).signum() > 0;
        order.put("status", filled ? "FILLED" : any ? "PARTIALLY_FILLED_ENDED" : "CANCELLED");
        order.put("updated", System.currentTimeMillis());
        if (!order.get("owner").equals("user")) return;
        String[] coins = ((String) order.get("symbol")).split("_");
        String back = account((String) order.get("business"), (String) order.get("symbol"), order.get("side").equals("BUY") ? coins[1] : coins[0]);
        balances.merge(back, (BigDecimal) order.get("frozen"), BigDecimal::add);
        order.put("frozen", BigDecimal.ZERO);
    }

    private static void cancel(Map<String, Object> order) {
        end(order);
        if (order.get("status").equals("PARTIALLY_FILLED_ENDED") || order.get("status").equals("CANCELLED")) return;
        order.put("status", "CANCELLED");
    }

    /**
     * The user's orders of one account: status TRADING (open), or the ended ones (TRADED, or
     * FILLED_TRADED / CANCELLED of them), newest first from offset; from is the earliest creation time.
     */
    private static void list(HttpExchange exchange, String business, Map<String, String> form) throws IOException {
        String status = form.getOrDefault("status", "TRADING");
        List<Map<String, Object>> matched = new ArrayList<>();
        for (Map<String, Object> o : orders) {
            String s = (String) o.get("status");
            boolean keep = switch (status) {
                case "TRADING" -> active(o);
                case "FILLED_TRADED" -> s.equals("FILLED") || s.equals("PARTIALLY_FILLED_ENDED");
                case "CANCELLED" -> s.equals("CANCELLED");
                default -> !active(o);
            };
            if (mine(o, business) && keep && (form.get("symbol") == null || form.get("symbol").equals(o.get("symbol")))
                    && (form.get("from") == null || (Long) o.get("created") >= Long.parseLong(form.get("from")))) {
                matched.add(0, view(o));
            }
        }
        int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(form.getOrDefault("limit", "20"));
        List<Map<String, Object>> page = matched.subList(Math.min(offset, matched.size()), Math.min(offset + limit, matched.size()));
        reply(exchange, true, 0, "", Map.of("orders", page, "total", matched.size()));
    }

    /**
     * The book of a symbol's open orders: their open quantity summed per price, the bids' prices
     * rounded down and the asks' up to precision decimals; the best levels first.
     */
    static Map<String, Object> book(String symbol, int levels, int precision) {
        Map<BigDecimal, BigDecimal> bids = new java.util.TreeMap<>(Comparator.reverseOrder());
        Map<BigDecimal, BigDecimal> asks = new java.util.TreeMap<>();
        for (Map<String, Object> o : orders) {
            if (!active(o) || !o.get("symbol").equals(symbol) || o.get("price") == null) continue;
            boolean buy = o.get("side").equals("BUY");
            BigDecimal price = ((BigDecimal) o.get("price")).setScale(precision, buy ? RoundingMode.DOWN : RoundingMode.UP);
            (buy ? bids : asks).merge(price, remaining(o), BigDecimal::add);
        }
        Map<String, Object> book = new LinkedHashMap<>();
        book.put("symbol", symbol);
        book.put("levels", levels);
        book.put("price_precision", precision);
        book.put("bids", levels(bids, levels));
        book.put("asks", levels(asks, levels));
        return book;
    }

    /** A symbol's latest trades, newest first. */
    static List<Map<String, Object>> trades(String symbol, int limit) {
        List<Map<String, Object>> latest = new ArrayList<>();
        for (int i = trades.size() - 1; i >= 0 && latest.size() < limit; i--) {
            if (trades.get(i).get("symbol").equals(symbol)) latest.add(trades.get(i));
        }
        return latest;
    }

    /**
     * A symbol's trades bucketed by interval (a count of min, hour, day or week: "15min", "1day"):
     * [start, open, high, low, close, volume] of each bucket that has trades, from since, oldest
     * first, the last limit of them.
     */
    static List<List<Object>> candles(String symbol, String interval, long since, int limit) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)(min|hour|day|week)").matcher(interval);
        if (!m.matches()) throw new IllegalArgumentException("Unknown interval " + interval);
        long unit = switch (m.group(2)) { case "min" -> 60_000L; case "hour" -> 3_600_000L; case "day" -> 86_400_000L; default -> 604_800_000L; };
        long size = Long.parseLong(m.group(1)) * unit;
        Map<Long, List<Object>> buckets = new java.util.TreeMap<>();
        for (Map<String, Object> t : trades) {
            long start = (Long) t.get("timestamp") / size * size;
            if (!t.get("symbol").equals(symbol) || start < since) continue;
            BigDecimal price = new BigDecimal((String) t.get("price"));
            BigDecimal volume = new BigDecimal((String) t.get("volume"));
            List<Object> c = buckets.computeIfAbsent(start, k -> new ArrayList<>(List.of(k, price, price, price, price, BigDecimal.ZERO)));
            c.set(2, price.max((BigDecimal) c.get(2)));
            c.set(3, price.min((BigDecimal) c.get(3)));
            c.set(4, price);
            c.set(5, volume.add((BigDecimal) c.get(5)));
        }
        List<List<Object>> candles = new ArrayList<>();
        for (List<Object> c : buckets.values()) {
            List<Object> row = new ArrayList<>(List.of(c.get(0)));
            for (Object v : c.subList(1, 6)) row.add(((BigDecimal) v).stripTrailingZeros().toPlainString());
            candles.add(row);
        }
        return candles.subList(Math.max(0, candles.size() - limit), candles.size());
    }

    private static List<List<String>> levels(Map<BigDecimal, BigDecimal> side, int max) {
        List<List<String>> rows = new ArrayList<>();
        side.forEach((price, qty) -> {
            if (rows.size() < max) rows.add(List.of(price.toPlainString(), qty.stripTrailingZeros().toPlainString()));
        });
        return rows;
    }

    /** The symbols that have had orders, in the order first seen. */
    static List<String> symbols() {
        List<String> symbols = new ArrayList<>();
        for (Map<String, Object> o : orders) if (!symbols.contains(o.get("symbol"))) symbols.add((String) o.get("symbol"));
        return symbols;
    }

    /**
     * A symbol's ticker from the fills of the last 24 hours (every trade fills a user's order):
     * the last price, the volume in the quote coin, the change from the first price, the high and
     * low. Without fills, the price is the newest order's.
     */
    static Map<String, Object> ticker(String symbol) {
        List<Map<String, Object>> trades = new ArrayList<>();
        BigDecimal quoted = BigDecimal.ZERO;
        for (Map<String, Object> o : orders) {
            if (!o.get("symbol").equals(symbol)) continue;
            if (o.get("price") != null) quoted = (BigDecimal) o.get("price");
            for (Map<String, Object> f : fills.getOrDefault((String) o.get("id"), List.of())) {
                if ((Long) f.get("created") > System.currentTimeMillis() - 86_400_000L) trades.add(f);
            }
        }
        trades.sort(Comparator.comparing(f -> (Long) f.get("created")));
        BigDecimal open = trades.isEmpty() ? quoted : (BigDecimal) trades.get(0).get("price");
        BigDecimal last = trades.isEmpty() ? quoted : (BigDecimal) trades.get(trades.size() - 1).get("price");
        BigDecimal high = last, low = last, volume = BigDecimal.ZERO;
        for (Map<String, Object> f : trades) {
            high = high.max((BigDecimal) f.get("price"));
            low = low.min((BigDecimal) f.get("price"));
            volume = volume.add((BigDecimal) f.get("amount"));
        }
        Map<String, Object> ticker = new LinkedHashMap<>();
        ticker.put("symbol", symbol);
        ticker.put("price", last.toPlainString());
        ticker.put("volume", volume.toPlainString());
        ticker.put("price_change_percent", open.signum() == 0 ? 0 : last.subtract(open).divide(open, 6, RoundingMode.HALF_UP));
        ticker.put("price_change", last.subtract(open));
        ticker.put("high_price", high.toPlainString());
        ticker.put("low_price", low.toPlainString());
        return ticker;
    }

    private static Map<String, Object> order(String owner, String business, String symbol, String side, String type,
                                             BigDecimal price, BigDecimal amount, BigDecimal quantity) {
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("id", String.valueOf(ids.incrementAndGet()));
        order.put("owner", owner);
        order.put("business", business);
        order.put("created", System.currentTimeMillis() + ids.get());
        order.put("updated", System.currentTimeMillis());
        order.put("symbol", symbol);
        order.put("side", side);
        order.put("type", type);
        order.put("price", price);
        order.put("amount", amount);
        order.put("quantity", quantity);
        order.put("status", "PENDING");
        order.put("executed_amount", BigDecimal.ZERO);
        order.put("executed_quantity", BigDecimal.ZERO);
        order.put("total_fee", BigDecimal.ZERO);
        order.put("frozen", BigDecimal.ZERO);
        return order;
    }

    /** An order as the app reads it (ExchangeOrderBean). */
    private static Map<String, Object> view(Map<String, Object> order) {
        Map<String, Object> bean = new LinkedHashMap<>(order);
        bean.keySet().removeAll(List.of("owner", "business", "frozen"));
        BigDecimal qty = (BigDecimal) order.get("executed_quantity");
        bean.put("average_price", qty.signum() == 0 ? null
                : ((BigDecimal) order.get("executed_amount")).divide(qty, 8, RoundingMode.HALF_UP).stripTrailingZeros());
        for (String k : List.of("amount", "quantity", "executed_amount", "executed_quantity", "total_fee")) {
            if (bean.get(k) != null) bean.put(k, ((BigDecimal) bean.get(k)).stripTrailingZeros().toPlainString());
        }
        return bean;
    }

    /** What the user's orders hold of an account ("EXCHANGE:BTC", "MARGIN:BTC_USDT:USDT"). */
    static BigDecimal held(String account) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, Object> o : orders) {
            String[] coins = ((String) o.get("symbol")).split("_");
            String spent = account((String) o.get("business"), (String) o.get("symbol"), o.get("side").equals("BUY") ? coins[1] : coins[0]);
            if (o.get("owner").equals("user") && spent.equals(account)) sum = sum.add((BigDecimal) o.get("frozen"));
        }
        return sum;
    }

    private static boolean mine(Map<String, Object> order, String business) {
        return order.get("owner").equals("user") && order.get("business").equals(business);
    }

    private static boolean active(Map<String, Object> order) {
        return order.get("status").equals("PENDING") || order.get("status").equals("PARTIALLY_FILLED_MATCHING");
    }

    private static Map<String, Object> find(String id) {
        for (Map<String, Object> o : orders) if (o.get("id").equals(id)) return o;
        return null;
    }

    private static String account(String business, String symbol, String coin) {
        return business.equals("MARGIN") ? "MARGIN:" + symbol + ":" + coin : "EXCHANGE:" + coin;
    }

    private static void reply(HttpExchange exchange, boolean success, int code, String message, Object data) throws IOException {
        BackendStandIn.send(exchange, 200, BackendStandIn.envelope(success, code, message, data));
    }
}
