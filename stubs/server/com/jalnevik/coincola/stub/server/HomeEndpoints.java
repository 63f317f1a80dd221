/*
 * The backend stand-in's endpoints for the home screen and the market lists.
 * Favourites: GET exchange/market/favorites lists them in order; PUT .../favorites (symbols[])
 * puts the symbols first, in their order; POST exchange/market/favorite (symbol) adds one last;
 * DELETE the same path takes one out. GET .../favorites/recommend offers up to six pairs that
 * are not favourites, the most traded (ExchangeEndpoints' tickers) first.
 * GET exchange/market/category: the favourites, then one category per quote coin of the traded pairs.
 * GET w/wrapper/get_home_config (lang): what was published for that language (banners, notices,
 * blogs, operations as lists; school, report and translations as the last one published);
 * banners is always there, empty when none was published.
 * GET home/summary: the quick entrances added, in their serial order.
 */
package com.jalnevik.coincola.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HomeEndpoints {

    private static final List<String> favorites = new CopyOnWriteArrayList<>();
    private static final Map<String, Map<String, Object>> configs = new ConcurrentHashMap<>();
    private static final List<Map<String, Object>> entrances = new CopyOnWriteArrayList<>();

    private HomeEndpoints() {
    }

    /** Replaces the favourites. */
    public static void setFavorites(List<String> symbols) {
        favorites.clear();
        favorites.addAll(symbols);
    }

    public static List<String> favorites() {
        return new ArrayList<>(favorites);
    }

    /** Publishes an item of a home config section in a language ("en"). */
    @SuppressWarnings("unchecked")
    public static void publish(String lang, String section, Map<String, Object> item) {
        Map<String, Object> config = configs.computeIfAbsent(lang, k -> new ConcurrentHashMap<>());
        if (section.equals("school") || section.equals("report") || section.equals("translations")) {
            config.put(section, item);
        } else {
            ((List<Map<String, Object>>) config.computeIfAbsent(section, k -> new CopyOnWriteArrayList<>())).add(item);
        }
    }

    public static void addQuickEntrance(String pic, String redirect) {
        Map<String, Object> entrance = new LinkedHashMap<>();
        entrance.put("serial_number", entrances.size() + 1);
        entrance.put("pic", pic);
        entrance.put("redirect", redirect);
        entrances.add(entrance);
    }

    static boolean handle(HttpExchange exchange, String path, String body) throws IOException {
        String method = exchange.getRequestMethod();
        switch (path) {
            case "exchange/market/favorites":
                if (method.equals("PUT")) {
                    List<String> symbols = values(body, "symbols[]");
                    favorites.removeAll(symbols);
                    favorites.addAll(0, symbols);
                    reply(exchange, true, 0, "", null);
                } else {
                    reply(exchange, true, 0, "", tickers(favorites));
                }
                return true;
            case "exchange/market/favorite":
                String symbol = values(body, "symbol").get(0);
                if (method.equals("DELETE")) {
                    boolean removed = favorites.remove(symbol);
                    reply(exchange, removed, removed ? 0 : 404, removed ? "" : symbol + " is not a favorite", null);
                } else {
                    if (!favorites.contains(symbol)) favorites.add(symbol);
                    reply(exchange, true, 0, "", null);
                }
                return true;
            case "exchange/market/favorites/recommend":
                List<String> recommended = byVolume(ExchangeEndpoints.symbols());
                recommended.removeAll(favorites);
                reply(exchange, true, 0, "", tickers(recommended.subList(0, Math.min(6, recommended.size()))));
                return true;
            case "exchange/market/category":
                List<Map<String, Object>> categories = new ArrayList<>();
                categories.add(category(1, "FAVORITE", "Favorites", true, favorites));
                List<String> quotes = new ArrayList<>();
                for (String s : ExchangeEndpoints.symbols()) {
                    String quote = s.substring(s.indexOf('_') + 1);
                    if (!quotes.contains(quote)) quotes.add(quote);
                }
                for (String quote : quotes) {
                    List<String> symbols = new ArrayList<>();
                    for (String s : byVolume(ExchangeEndpoints.symbols())) if (s.endsWith("_" + quote)) symbols.add(s);
                    categories.add(category(categories.size() + 1, quote, quote, false, symbols));
                }
                reply(exchange, true, 0, "", categories);
                return true;
            case "w/wrapper/get_home_config":
                String query = exchange.getRequestURI().getQuery();
                String lang = query == null ? "" : values(query, "lang").stream().findFirst().orElse("");
                Map<String, Object> config = new LinkedHashMap<>(Map.of("banners", List.of()));
                config.putAll(configs.getOrDefault(lang, Map.of()));
                reply(exchange, true, 0, "", config);
                return true;
            case "home/summary":
                List<Map<String, Object>> sorted = new ArrayList<>(entrances);
                sorted.sort(Comparator.comparing(e -> (Integer) e.get("serial_number")));
                reply(exchange, true, 0, "", Map.of("quick_entrances", sorted));
                return true;
            default:
                return false;
        }
    }

    /** The symbols, the most traded in the last 24 hours first. */
    private static List<String> byVolume(List<String> symbols) {
        List<String> sorted = new ArrayList<>(symbols);
        sorted.sort(Comparator.comparing((String s) -> new BigDecimal((String) ExchangeEndpoints.ticker(s).get("volume"))).reversed());
        return sorted;
    }

    private static Map<String, Object> category(int id, String category, String name, boolean favorite, List<String> symbols) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("category_id", id);
        c.put("category", category);
        c.put("category_name", name);
        c.put("is_favorite", favorite);
        c.put("tickers", tickers(symbols));
        return c;
    }

    private static List<Map<String, Object>> tickers(List<String> symbols) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String s : symbols) list.add(Map.of("symbol", s));
        return list;
    }

    /** Every value of a form field, repeated fields (symbols[]) included. */
    private static List<String> values(String form, String name) {
        List<String> values = new ArrayList<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, boolean success, int code, String message, Object data) throws IOException {
        BackendStandIn.send(exchange, 200, BackendStandIn.envelope(success, code, message, data));
    }
}
