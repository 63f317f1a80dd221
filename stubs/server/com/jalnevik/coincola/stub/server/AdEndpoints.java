/*
 * The backend stand-in's endpoints for the OTC ad screens: POST currency/exchange_rate gives the
 * fiat exchange rates against a base currency, computed from the rates held against USD (the
 * tests set them); a base with no rate is refused.
 * Ads (the tests add them): POST v3/advertisement/list pages the online fiat ads of one side, coin
 * and fiat, narrowed by country, payment method, a fiat amount within the ad's limits or a coin
 * quantity whose value is, sorted by price (sort_order ASC or DESC); POST
 * gift_card/advertisement/list (a JSON body) does the same for gift-card ads by fiats, gift cards,
 * tags (all of them) and amount (within the limits, or one of the fixed amounts); POST
 * v2/advertisement/{id} gives one ad. The coins a scene offers are OrderListEndpoints'.
 * POST v1/trade/create places an order on an online ad of another user, for a fiat amount within
 * its limits (one of its fixed amounts, where it has them) at its current price (a changed price is
 * refused); a sell needs the coin in the user's OTC balance. The trade is OrderListEndpoints'.
 * POST v1/chat/ad gives the signed-in user's chat with an ad's advertiser (one per user and ad);
 * POST v1/chat/im_id a user's IM id, which is the user id the IM endpoints know; v1/chat/detail
 * what a chat of the user's is about (the trade of an order chat, the ad of an ad chat), v1/chat/user
 * the user behind an IM id.
 * The signed-in user's own ads: POST v2/advertisement/my_list pages them (newest first) by region,
 * status (ALL, ACTIVE = online, DISABLED = offline), side, coin and fiat ("ALL" or none = any), with
 * their total; POST advertisement/{id}/unpublish and advertisement/{id}/republish take one online ad
 * offline or back (not the user's, or already so, is refused); advertisement/unpublish/batch and
 * advertisement/republish/batch do it for each of ad_ids[] and tell which ids succeeded or failed;
 * POST advertisement/{id}/delete removes one of the user's own ads (another's is refused).
 * An ad's payment methods carry the names and channels of the providers PickerEndpoints serves
 * for its scene. POST gift_card_tag/list gives the tags a gift-card ad can carry.
 * Publishing: POST v1/price gives a coin's market price in a fiat (its USD price, which the tests
 * set, times the fiat's rate); GET ad/account/thresholds the least balance per coin and side a
 * general or a gift-card ad needs (the tests set them); POST v3/advertisement/publish puts the
 * signed-in user's general ad online, priced at the market price plus its margin, and POST
 * v3/advertisement/{id}/edit changes one of the user's own ads (margin, limits, message ...). Both
 * refuse a min amount not below the max amount and a margin outside -50% to +100% (+150% for NGN). POST
 * v1/gift_card/advertisement/publish (a JSON body) puts the user's gift-card ad of a side, coin and
 * fiat online, and v1/gift_card/advertisement/{id}/edit replaces one of the user's own: the card,
 * tags, rate (the price is the market price times it), range or fixed amounts, price limit, payment
 * window, message and require_identification. The card, tags, rate and message are required, and
 * so is a BUY ad's window; a min amount not below the max amount and a rate outside 0.001 to 0.8
 * (1 for a BUY ad) are refused.
 * A general NGN ad whose coin has a USD price is given with currency_to_usd_margin_price: how much
 * NGN one USD is worth at the ad's price (its price over the coin's USD price).
 */
package com.jalnevik.coincola.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdEndpoints {

    /** How much of each fiat one USD buys. */
    private static final Map<String, BigDecimal> usdRates = new ConcurrentHashMap<>(Map.of("USD", BigDecimal.ONE));

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final List<Map<String, Object>> ads = new CopyOnWriteArrayList<>();
    /** The chat id of each user's chat about an ad ("u1:ad1"). */
    private static final Map<String, String> adChats = new ConcurrentHashMap<>();

    /** Each coin's price in USD. */
    private static final Map<String, BigDecimal> coinPrices = new ConcurrentHashMap<>();
    /** The tags a gift-card ad can carry, by key, with their names. */
    private static final Map<String, String> GIFT_CARD_TAGS = new LinkedHashMap<>();

    static {
        GIFT_CARD_TAGS.put("PHYSICAL_CARD", "Physical card");
        GIFT_CARD_TAGS.put("E_CODES", "E-codes");
        GIFT_CARD_TAGS.put("RECEIPT_REQUIRED", "Receipt required");
        GIFT_CARD_TAGS.put("RECEIPT_OPTIONAL", "Receipt optional");
        GIFT_CARD_TAGS.put("CASH_ONLY", "Cash only");
    }
    private static final List<Map<String, Object>> thresholds = new CopyOnWriteArrayList<>();
    private static final List<Map<String, Object>> giftCardThresholds = new CopyOnWriteArrayList<>();
    private static int published;

    public static void setCoinPrice(String coin, String usdPrice) {
        coinPrices.put(coin, new BigDecimal(usdPrice));
    }

    /** The least balance of coin a general ad of side (BUY or SELL) needs. */
    public static void setThreshold(String coin, String side, String threshold) {
        thresholds.add(Map.of("crypto_currency", coin, "trade_type", side, "threshold", threshold));
    }

    /** The least balance of coin a gift-card ad of side (BUY or SELL) needs. */
    public static void setGiftCardThreshold(String coin, String side, String threshold) {
        giftCardThresholds.add(Map.of("crypto_currency", coin, "trade_type", side, "threshold", threshold));
    }

    public static Map<String, Object> ad(String id) {
        return ads.stream().filter(a -> a.get("id").equals(id)).findFirst().orElse(null);
    }

    public static void setUsdRate(String currency, String rate) {
        usdRates.put(currency, new BigDecimal(rate));
    }

    /** How much of currency one USD buys; null when none is set. */
    static BigDecimal usdRate(String currency) {
        return usdRates.get(currency);
    }

    /**
     * Adds an online ad: type GENERAL or GIFT_CARD, side BUY or SELL, its price and fiat limits, and
     * the payment methods (gift cards) it takes by key. Its advertiser is named by the account's
     * current nickname (AccountEndpoints'; an advertiser that is no account, by its id). More fields
     * (country_code, tags, exact_amounts, require_identification) can be put in the map returned.
     */
    public static Map<String, Object> addAd(String type, String id, String advertiserId, String side, String coin,
                                            String fiat, String price, String min, String max, String... payments) {
        Map<String, Object> ad = new ConcurrentHashMap<>();
        ad.put("id", id);
        ad.put("advertisement_type", type);
        ad.put("trade_type", side);
        ad.put("crypto_currency", coin);
        ad.put("currency", fiat);
        ad.put("price", new BigDecimal(price));
        ad.put("min_amount", new BigDecimal(min));
        ad.put("max_amount", new BigDecimal(max));
        ad.put("status", "ACTIVE");
        ad.put("advertiser", AccountEndpoints.named(advertiserId));
        ad.put("payment_providers", providers(type, payments));
        ads.add(ad);
        return ad;
    }

    /**
     * The ad's payment methods by key, each with its name and channel from the providers that
     * PickerEndpoints serves for the ad's scene (OTC_GENERAL, OTC_GIFT_CARD); one it serves not
     * keeps its key as its name, a bank transfer (a gift card on a gift-card ad).
     */
    private static List<Map<String, Object>> providers(String type, String... keys) {
        String scene = type.equals("GIFT_CARD") ? "OTC_GIFT_CARD" : "OTC_GENERAL";
        List<Map<String, Object>> providers = new ArrayList<>();
        for (String key : keys) {
            Map<String, Object> served = PickerEndpoints.payment(scene, key);
            String channel = served != null ? (String) served.get("channel") : type.equals("GIFT_CARD") ? "GIFT_CARD" : "BANK_TRANSFER";
            providers.add(Map.of("key", key, "name", served != null ? served.get("name") : key, "payment_type", channel, "channel", channel));
        }
        return providers;
    }

    /** Answers path if it is one of these endpoints; false otherwise. */
    static boolean handle(HttpExchange exchange, String path, Map<String, String> form, String body) throws IOException {
        if (path.equals("v3/advertisement/list")) {
            BigDecimal amount = decimal(form.get("amount"));
            BigDecimal quantity = decimal(form.get("quantity"));
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> ad : online("GENERAL", form.get("type"), form.get("crypto_currency"))) {
                BigDecimal price = (BigDecimal) ad.get("price");
                if (ad.get("currency").equals(form.get("currency"))
                        && (form.get("country_code") == null || form.get("country_code").equals(ad.get("country_code")))
                        && (form.get("payment_provider") == null || takes(ad, List.of(form.get("payment_provider"))))
                        && (amount == null || withinLimits(ad, amount))
                        && (quantity == null || withinLimits(ad, quantity.multiply(price)))) {
                    found.add(ad);
                }
            }
            sendPage(exchange, found, "DESC".equals(form.get("sort_order")), form.get("offset"), form.get("limit"));
            return true;
        }
        if (path.equals("gift_card/advertisement/list")) {
            Map<?, ?> request = JSON.readValue(body, Map.class);
            List<?> fiats = (List<?>) request.get("currencies");
            List<?> cards = (List<?>) request.get("payment_providers");
            List<?> tags = (List<?>) request.get("tags");
            BigDecimal amount = decimal((String) request.get("amount"));
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> ad : online("GIFT_CARD", (String) request.get("trade_type"), (String) request.get("crypto_currency"))) {
                List<?> adTags = (List<?>) ad.getOrDefault("tags", List.of());
                List<?> exact = (List<?>) ad.get("exact_amounts");
                if ((fiats == null || fiats.contains(ad.get("currency")))
                        && (cards == null || takes(ad, cards))
                        && (tags == null || adTags.containsAll(tags))
                        && (amount == null || (exact == null ? withinLimits(ad, amount)
                                : exact.stream().anyMatch(a -> new BigDecimal(a.toString()).compareTo(amount) == 0)))) {
                    found.add(ad);
                }
            }
            sendPage(exchange, found, "BUY".equals(request.get("trade_type")),
                    String.valueOf(request.get("offset")), String.valueOf(request.get("limit")));
            return true;
        }
        if (path.equals("v1/price")) {
            BigDecimal price = marketPrice(form.get("crypto_currency"), form.get("currency"));
            BackendStandIn.send(exchange, 200, price == null ? BackendStandIn.envelope(false, 4004, "No price", null)
                    : BackendStandIn.envelope(true, 0, "", Map.of("crypto_currency", form.get("crypto_currency"),
                    "currency", form.get("currency"), "price", price.toPlainString())));
            return true;
        }
        if (path.equals("ad/account/thresholds")) {
            BackendStandIn.send(exchange, 200, BackendStandIn.envelope(true, 0, "", Map.of("general_rate", "0",
                    "gift_card_ad_rate", "0", "general_account_thresholds", thresholds, "gift_card_account_thresholds", giftCardThresholds)));
            return true;
        }
        if (path.equals("v1/gift_card/advertisement/publish") || path.matches("v1/gift_card/advertisement/[^/]+/edit")) {
            BackendStandIn.send(exchange, 200, saveGiftCard(OrderListEndpoints.user(exchange),
                    path.endsWith("/publish") ? null : path.split("/")[3], JSON.readValue(body, Map.class)));
            return true;
        }
        if (path.equals("v3/advertisement/publish") || (path.startsWith("v3/advertisement/") && path.endsWith("/edit"))) {
            BackendStandIn.send(exchange, 200, publish(OrderListEndpoints.user(exchange), path, form));
            return true;
        }
        if (path.equals("v1/chat/ad") || path.equals("v1/chat/im_id")) {
            String user = OrderListEndpoints.user(exchange);
            String ad = form.get("advertisement_id");
            BackendStandIn.send(exchange, 200, user == null ? BackendStandIn.envelope(false, 401, "Not signed in", null)
                    : path.endsWith("im_id") ? BackendStandIn.envelope(true, 0, "", Map.of("im_id", form.get("user_id")))
                    : ads.stream().noneMatch(a -> a.get("id").equals(ad)) ? BackendStandIn.envelope(false, 3004, "No ad " + ad, null)
                    : BackendStandIn.envelope(true, 0, "", Map.of("chat_id", adChats.computeIfAbsent(user + ":" + ad,
                            k -> "adchat" + adChats.size()))));
            return true;
        }
        if (path.equals("v1/chat/detail") || path.equals("v1/chat/user")) {
            String user = OrderListEndpoints.user(exchange);
            if (user == null || path.endsWith("user")) {
                BackendStandIn.send(exchange, 200, user == null ? BackendStandIn.envelope(false, 401, "Not signed in", null)
                        : BackendStandIn.envelope(true, 0, "", Map.of("id", form.get("im_id"), "name", form.get("im_id"))));
                return true;
            }
            String chat = form.getOrDefault("chat_key", "");
            Map<String, Object> trade = chat.startsWith("chat") ? OrderListEndpoints.trade(chat.substring(4)) : null;
            String ad = adChats.entrySet().stream().filter(e -> e.getKey().startsWith(user + ":") && e.getValue().equals(chat))
                    .map(e -> e.getKey().substring(user.length() + 1)).findFirst().orElse(null);
            Map<String, Object> detail = new HashMap<>();
            if (trade != null && (user.equals(((Map<?, ?>) trade.get("buyer")).get("id"))
                    || user.equals(((Map<?, ?>) trade.get("seller")).get("id")))) detail.put("trade", trade);
            ads.stream().filter(a -> a.get("id").equals(ad)).findFirst().ifPresent(a -> detail.put("advertisement", a));
            BackendStandIn.send(exchange, 200, detail.isEmpty() ? BackendStandIn.envelope(false, 5001, "No chat " + chat, null)
                    : BackendStandIn.envelope(true, 0, "", detail));
            return true;
        }
        if (path.equals("v2/advertisement/my_list") || path.matches("advertisement/([^/]+/)?((un|re)publish(/batch)?|delete)")) {
            String user = OrderListEndpoints.user(exchange);
            BackendStandIn.send(exchange, 200, user == null ? BackendStandIn.envelope(false, 401, "Not signed in", null)
                    : path.endsWith("my_list") ? myAds(user, form) : path.endsWith("/delete") ? delete(user, path.split("/")[1])
                    : changeStatus(user, path, body));
            return true;
        }
        if (path.equals("gift_card_tag/list")) {
            List<Map<String, Object>> tags = new ArrayList<>();
            GIFT_CARD_TAGS.forEach((key, name) -> tags.add(Map.of("key", key, "name", name)));
            BackendStandIn.send(exchange, 200, BackendStandIn.envelope(true, 0, "", Map.of("tags", tags)));
            return true;
        }
        if (path.equals("v1/trade/create")) {
            BackendStandIn.send(exchange, 200, createTrade(OrderListEndpoints.user(exchange), form));
            return true;
        }
        if (path.startsWith("v2/advertisement/")) {
            String id = path.substring("v2/advertisement/".length());
            Map<String, Object> ad = ads.stream().filter(a -> a.get("id").equals(id)).findFirst().orElse(null);
            BackendStandIn.send(exchange, 200, ad == null ? BackendStandIn.envelope(false, 3004, "No ad " + id, null)
                    : BackendStandIn.envelope(true, 0, "", Map.of("advertisement", withUsdRate(ad))));
            return true;
        }
        if (!path.equals("currency/exchange_rate")) return false;
        String base = form.get("base_currency");
        BigDecimal baseRate = base == null ? null : usdRates.get(base);
        if (baseRate == null) {
            BackendStandIn.send(exchange, 200, BackendStandIn.envelope(false, 4004, "No rate for " + base, null));
            return true;
        }
        List<Map<String, Object>> rates = new ArrayList<>();
        usdRates.forEach((quote, rate) -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("quote_currency", quote);
            item.put("exchange_rate", rate.divide(baseRate, 8, RoundingMode.HALF_UP).stripTrailingZeros());
            rates.add(item);
        });
        BackendStandIn.send(exchange, 200, BackendStandIn.envelope(true, 0, "",
                Map.of("base_currency", base, "currency_exchange_rates", rates)));
        return true;
    }

    private static Map<String, Object> createTrade(String user, Map<String, String> form) {
        if (user == null) return BackendStandIn.envelope(false, 401, "Not signed in", null);
        String id = form.get("advertisement_id");
        Map<String, Object> ad = ads.stream().filter(a -> a.get("id").equals(id)).findFirst().orElse(null);
        if (ad == null || !"ACTIVE".equals(ad.get("status"))) {
            return BackendStandIn.envelope(false, 3004, "No ad " + id, null);
        }
        String advertiser = String.valueOf(((Map<?, ?>) ad.get("advertiser")).get("id"));
        if (advertiser.equals(user)) return BackendStandIn.envelope(false, 3005, "Own ad", null);
        BigDecimal price = (BigDecimal) ad.get("price");
        if (new BigDecimal(form.get("price")).compareTo(price) != 0) {
            return BackendStandIn.envelope(false, 3010, "The price has changed", null);
        }
        BigDecimal amount = new BigDecimal(form.get("amount"));
        List<?> exact = (List<?>) ad.get("exact_amounts");
        if (exact != null && !exact.isEmpty() ? exact.stream().noneMatch(e -> new BigDecimal(e.toString()).compareTo(amount) == 0)
                : !withinLimits(ad, amount)) {
            return BackendStandIn.envelope(false, 3011, "Amount out of the ad's limits", null);
        }
        String side = "SELL".equals(ad.get("trade_type")) ? "BUY" : "SELL";
        BigDecimal coins = amount.divide(price, 8, RoundingMode.DOWN);
        if (side.equals("SELL") && WalletEndpoints.balance("OTC:" + ad.get("crypto_currency")).compareTo(coins) < 0) {
            return BackendStandIn.envelope(false, 3012, "Insufficient balance", null);
        }
        String quantity = coins.stripTrailingZeros().toPlainString();
        String tradeId = OrderListEndpoints.addTrade(user, advertiser, side, (String) ad.get("crypto_currency"),
                amount.toPlainString(), quantity, "PLACED_ORDER", System.currentTimeMillis());
        Map<String, Object> trade = OrderListEndpoints.trade(tradeId);
        trade.put("currency", ad.get("currency"));
        trade.put("advertisement_id", id);
        trade.put("advertisement_type", ad.get("advertisement_type"));
        trade.put("advertiser_id", advertiser);
        for (String key : List.of("price", "discount_rate", "payment_providers")) {
            trade.put(key, ad.get(key));
        }
        return BackendStandIn.envelope(true, 0, "", trade);
    }

    private static Map<String, Object> myAds(String user, Map<String, String> form) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> ad : ads) {
            Map<String, Object> mine = withUsdRate(ad);
            mine.put("type", ad.get("trade_type"));
            mine.putIfAbsent("country_code", "");
            mine.putIfAbsent("created", 0L);
            if (user.equals(String.valueOf(((Map<?, ?>) ad.get("advertiser")).get("id")))
                    && ad.get("advertisement_type").equals(form.get("advertisement_region"))
                    && any(form.get("status"), mine.get("status")) && any(form.get("type"), ad.get("trade_type"))
                    && any(form.get("crypto_currency"), ad.get("crypto_currency")) && any(form.get("currency"), ad.get("currency"))) {
                found.add(0, mine);
            }
        }
        int from = Math.min(Integer.parseInt(form.get("offset")), found.size());
        int to = Math.min(from + Integer.parseInt(form.get("limit")), found.size());
        return BackendStandIn.envelope(true, 0, "", Map.of("advertisements", found.subList(from, to), "total", found.size()));
    }

    /** Whether a filter (null or "ALL" for any) lets value through. */
    private static boolean any(String filter, Object value) {
        return filter == null || filter.equals("ALL") || filter.equals(value);
    }

    /** Removes one of the user's own ads; another's, or none, is refused. */
    private static Map<String, Object> delete(String user, String id) {
        Map<String, Object> ad = ad(id);
        if (ad == null || !user.equals(String.valueOf(((Map<?, ?>) ad.get("advertiser")).get("id")))) {
            return BackendStandIn.envelope(false, 3004, "No such ad of yours", null);
        }
        ads.remove(ad);
        return BackendStandIn.envelope(true, 0, "", null);
    }

    /** advertisement/{id}/(un|re)publish, or the batch forms with their ad_ids[]. */
    private static Map<String, Object> changeStatus(String user, String path, String body) {
        String target = path.contains("unpublish") ? "DISABLED" : "ACTIVE";
        List<String> ids = new ArrayList<>();
        if (path.endsWith("/batch")) {
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals("ad_ids[]")) {
                    ids.add(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        } else {
            ids.add(path.split("/")[1]);
        }
        List<String> done = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> ad = ads.stream().filter(a -> a.get("id").equals(id)).findFirst().orElse(null);
            boolean own = ad != null && user.equals(String.valueOf(((Map<?, ?>) ad.get("advertiser")).get("id")));
            if (own && !target.equals(ad.get("status"))) {
                ad.put("status", target);
                done.add(id);
            } else {
                failed.add(id);
            }
        }
        if (path.endsWith("/batch")) {
            return BackendStandIn.envelope(true, 0, "", Map.of("total", ids.size(), "success_ids", done, "failed_ids", failed));
        }
        return done.isEmpty() ? BackendStandIn.envelope(false, 3015, "Ad " + ids.get(0) + " cannot be "
                + (target.equals("ACTIVE") ? "put online" : "taken offline"), null) : BackendStandIn.envelope(true, 0, "", null);
    }

    private static BigDecimal marketPrice(String coin, String fiat) {
        BigDecimal usd = coin == null ? null : coinPrices.get(coin);
        BigDecimal rate = fiat == null ? null : usdRates.get(fiat);
        return usd == null || rate == null ? null : usd.multiply(rate).setScale(2, RoundingMode.HALF_UP);
    }

    /** Publishes a general ad, or edits one of the user's own (the form's fields replace the ad's). */
    private static Map<String, Object> publish(String user, String path, Map<String, String> form) {
        if (user == null) return BackendStandIn.envelope(false, 401, "Not signed in", null);
        Map<String, Object> ad = null;
        if (path.endsWith("/edit")) {
            ad = ad(path.substring("v3/advertisement/".length(), path.length() - "/edit".length()));
            if (ad == null || !user.equals(String.valueOf(((Map<?, ?>) ad.get("advertiser")).get("id")))) {
                return BackendStandIn.envelope(false, 3004, "No such ad of yours", null);
            }
        }
        String coin = form.getOrDefault("crypto_currency", ad == null ? null : (String) ad.get("crypto_currency"));
        String fiat = form.getOrDefault("currency", ad == null ? null : (String) ad.get("currency"));
        BigDecimal market = marketPrice(coin, fiat);
        BigDecimal min = decimal(form.get("min_amount"));
        BigDecimal max = decimal(form.get("max_amount"));
        BigDecimal margin = decimal(form.get("margin"));
        if (min == null && ad != null) min = (BigDecimal) ad.get("min_amount");
        if (max == null && ad != null) max = (BigDecimal) ad.get("max_amount");
        if (margin == null && ad != null) margin = (BigDecimal) ad.get("margin");
        if (market == null || min == null || max == null || margin == null) {
            return BackendStandIn.envelope(false, 3001, "Missing price, limits or margin", null);
        }
        if (min.compareTo(max) >= 0) {
            return BackendStandIn.envelope(false, 3002, "The min amount must be below the max amount", null);
        }
        BigDecimal top = new BigDecimal("NGN".equals(fiat) ? "150" : "100");
        if (margin.compareTo(new BigDecimal("-50")) < 0 || margin.compareTo(top) > 0) {
            return BackendStandIn.envelope(false, 3003, "The margin is out of range", null);
        }
        // The offer as the wizard and the edit screen show it: two places rounded up.
        BigDecimal price = market.multiply(BigDecimal.ONE.add(margin.movePointLeft(2))).setScale(2, RoundingMode.UP);
        if (ad == null) {
            String[] payments = form.getOrDefault("payment_providers", "").isEmpty() ? new String[0]
                    : form.get("payment_providers").split(",");
            synchronized (AdEndpoints.class) {
                ad = addAd("GENERAL", "pub" + (++published), user, form.get("trade_type"), coin, fiat,
                        price.toPlainString(), min.toPlainString(), max.toPlainString(), payments);
            }
        } else if (form.containsKey("payment_providers")) {
            ad.put("payment_providers", providers("GENERAL", form.get("payment_providers").split(",")));
        }
        ad.put("price", price);
        ad.put("min_amount", min);
        ad.put("max_amount", max);
        ad.put("margin", margin);
        for (String key : List.of("country_code", "message", "max_price", "min_price", "payment_window_minutes")) {
            if (form.get(key) != null) ad.put(key, form.get(key));
        }
        if (form.get("require_identification") != null) {
            ad.put("require_identification", Boolean.parseBoolean(form.get("require_identification")));
        }
        return BackendStandIn.envelope(true, 0, "", Map.of("id", ad.get("id"), "status", ad.get("status")));
    }

    /**
     * Publishes the user's gift-card ad from the wizard's request (id null), or edits one of the
     * user's own from the edit screen's (its side, coin and fiat stay).
     */
    private static Map<String, Object> saveGiftCard(String user, String id, Map<?, ?> request) {
        if (user == null) return BackendStandIn.envelope(false, 401, "Not signed in", null);
        Map<String, Object> ad = id == null ? null : ad(id);
        if (id != null && (ad == null || !"GIFT_CARD".equals(ad.get("advertisement_type"))
                || !user.equals(String.valueOf(((Map<?, ?>) ad.get("advertiser")).get("id"))))) {
            return BackendStandIn.envelope(false, 3004, "No such gift-card ad of yours", null);
        }
        Map<?, ?> fixed = ad == null ? request : ad;
        String side = (String) fixed.get("trade_type");
        String coin = (String) fixed.get("crypto_currency");
        String fiat = (String) fixed.get("currency");
        String card = (String) request.get("payment_provider");
        List<?> tags = (List<?>) request.get("tags");
        List<?> exact = (List<?>) request.get("exact_amounts");
        BigDecimal rate = decimal((String) request.get("discount_rate"));
        BigDecimal min = decimal((String) request.get("min_amount"));
        BigDecimal max = decimal((String) request.get("max_amount"));
        String window = (String) request.get("payment_window_minutes");
        String message = (String) request.get("message");
        BigDecimal market = marketPrice(coin, fiat);
        if (side == null || card == null || card.isEmpty() || tags == null || tags.isEmpty() || rate == null || market == null
                || message == null || message.isEmpty() || (side.equals("BUY") && window == null)
                || ((exact == null || exact.isEmpty()) && (min == null || max == null))) {
            return BackendStandIn.envelope(false, 3001, "Missing card, tags, rate, message, window or limits", null);
        }
        List<Integer> amounts = exact == null ? List.of() : exact.stream().map(a -> Integer.valueOf(a.toString())).sorted().toList();
        if (amounts.isEmpty() && min.compareTo(max) >= 0) {
            return BackendStandIn.envelope(false, 3002, "The min amount must be below the max amount", null);
        }
        if (!giftRateInRange(side, rate)) return BackendStandIn.envelope(false, 3003, "The rate is out of range", null);
        if (ad == null) {
            synchronized (AdEndpoints.class) {
                ad = addAd("GIFT_CARD", "pub" + (++published), user, side, coin, fiat, "0", "0", "0");
            }
        }
        ad.put("payment_providers", providers("GIFT_CARD", card));
        ad.put("tags", tags);
        ad.put("discount_rate", rate.toPlainString());
        ad.put("price", market.multiply(rate).setScale(2, RoundingMode.UP));
        if (amounts.isEmpty()) {
            ad.remove("exact_amounts");
        } else {
            ad.put("exact_amounts", amounts);
            min = new BigDecimal(amounts.get(0));
            max = new BigDecimal(amounts.get(amounts.size() - 1));
        }
        ad.put("min_amount", min);
        ad.put("max_amount", max);
        for (String key : List.of("max_price", "min_price", "payment_window_minutes", "message")) {
            if (request.get(key) != null) ad.put(key, request.get(key));
        }
        ad.put("require_identification", Boolean.TRUE.equals(request.get("require_identification")));
        return BackendStandIn.envelope(true, 0, "", Map.of("id", ad.get("id"), "status", ad.get("status")));
    }

    /** A gift-card rate takes 0.001 to 0.8 of the card's value, or up to all of it on a BUY ad. */
    private static boolean giftRateInRange(String side, BigDecimal rate) {
        return rate.compareTo(new BigDecimal("0.001")) >= 0 && rate.compareTo(new BigDecimal("BUY".equals(side) ? "1" : "0.8")) <= 0;
    }

    /** A copy of the ad, with its USD margin price where it is a general NGN ad of a coin with a USD price. */
    private static Map<String, Object> withUsdRate(Map<String, Object> ad) {
        Map<String, Object> copy = new LinkedHashMap<>(ad);
        BigDecimal usd = coinPrices.get((String) ad.get("crypto_currency"));
        if ("GENERAL".equals(ad.get("advertisement_type")) && "NGN".equals(ad.get("currency")) && usd != null) {
            copy.put("currency_to_usd_margin_price", ((BigDecimal) ad.get("price")).divide(usd, 2, RoundingMode.HALF_UP));
        }
        return copy;
    }

    private static List<Map<String, Object>> online(String type, String side, String coin) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> ad : ads) {
            if (ad.get("advertisement_type").equals(type) && ad.get("status").equals("ACTIVE")
                    && ad.get("trade_type").equals(side) && ad.get("crypto_currency").equals(coin)) {
                list.add(ad);
            }
        }
        return list;
    }

    /** Whether the ad takes one of the payment methods named by key. */
    private static boolean takes(Map<String, Object> ad, List<?> keys) {
        for (Object provider : (List<?>) ad.get("payment_providers")) {
            if (keys.contains(((Map<?, ?>) provider).get("key"))) return true;
        }
        return false;
    }

    private static boolean withinLimits(Map<String, Object> ad, BigDecimal amount) {
        return amount.compareTo((BigDecimal) ad.get("min_amount")) >= 0 && amount.compareTo((BigDecimal) ad.get("max_amount")) <= 0;
    }

    private static BigDecimal decimal(String text) {
        return text == null || text.isEmpty() ? null : new BigDecimal(text);
    }

    /** One page of the ads, cheapest first (dearest first when descending). */
    private static void sendPage(HttpExchange exchange, List<Map<String, Object>> found, boolean descending,
                                 String offset, String limit) throws IOException {
        Comparator<Map<String, Object>> byPrice = Comparator.comparing(a -> (BigDecimal) a.get("price"));
        found.sort(descending ? byPrice.reversed() : byPrice);
        int from = Math.min(Integer.parseInt(offset), found.size());
        int to = Math.min(from + Integer.parseInt(limit), found.size());
        BackendStandIn.send(exchange, 200, BackendStandIn.envelope(true, 0, "",
                Map.of("advertisements", found.subList(from, to).stream().map(AdEndpoints::withUsdRate).toList())));
    }
}
