/*
 * The backend stand-in's endpoints for the app's start and background jobs: the hybrid web modules
 * and their patches, the country of the caller's IP address among the countries it knows, the
 * user's coupons (those a trade may use, and binding one to a trade), and
 * what the app fetches and reports after sign-in (the language, the OTC
 * balances, the wallet's fiat currency, the one the account chose if it did) and the support log uploads. What they answer comes from what is held here (the tests
 * set it), and what the app reports is kept here:
 * each module's files, from which the patch zip (with fixed entry times, so its MD5 holds), its
 * MD5 and its download URL are computed.
 */
package com.jalnevik.coincola.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CoreEndpoints {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String MODULE_PATCH = "files/hybrid/";

    /** The hybrid modules by id. */
    private static final Map<String, Module> modules = new ConcurrentHashMap<>();
    private static final String APK = "files/apk/";
    private static final String POP_IMAGE = "files/pops/";
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    /** The newest release: its version name and code, and the installer. */
    private static volatile String apkVersion;
    private static volatile int apkVersionCode;
    private static volatile byte[] apk;
    /** The images by kind (popups, splashs), each with its id, position, priority and link (uriScheme) if any. */
    private static final Map<String, List<Map<String, Object>>> pops = new ConcurrentHashMap<>();
    /** The image files by name. */
    private static final Map<String, byte[]> popImages = new ConcurrentHashMap<>();
    /** The countries: ISO code, name, phone code. */
    private static final List<List<String>> countries = List.of(
            List.of("SG", "Singapore", "65"), List.of("HK", "Hong Kong", "852"),
            List.of("US", "United States", "1"), List.of("NG", "Nigeria", "234"));
    /** The country of each caller address. */
    private static final Map<String, String> ipCountries = new ConcurrentHashMap<>();
    /** The user's fiat currency by scene (WALLET ...); USD where none is set. */
    private static final Map<String, String> fiatCurrencies = new ConcurrentHashMap<>();
    /** The user's coupons in the order they were granted, each with its id and status (ACTIVE, USED ...). */
    private static final List<Map<String, Object>> coupons = new CopyOnWriteArrayList<>();
    /** The log files uploaded, each as its form fields with the file's text under log_file. */
    private static final List<Map<String, String>> logUploads = new CopyOnWriteArrayList<>();
    /** The language the app last set for the user. */
    private static volatile String language;

    private static final class Module {
        final int versionCode;
        final int priority;
        final Map<String, String> files;

        Module(int versionCode, int priority, Map<String, String> files) {
            this.versionCode = versionCode;
            this.priority = priority;
            this.files = files;
        }

        /** The module's files and its manifest.json, zipped. */
        byte[] patch() throws IOException {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put("manifest.json", JSON.writeValueAsBytes(Map.of("version_code", versionCode)));
            files.forEach((name, text) -> entries.put(name, text.getBytes(StandardCharsets.UTF_8)));
            return zip(entries);
        }
    }

    /** Offers a version of a web module, with its files by path. */
    public static void publishModule(String id, int versionCode, int priority, Map<String, String> files) {
        modules.put(id, new Module(versionCode, priority, files));
    }

    /** Offers a release newer than the app's when versionCode is higher. */
    public static void publishApk(String version, int versionCode, byte[] installer) {
        apkVersion = version;
        apkVersionCode = versionCode;
        apk = installer;
    }

    /** Withdraws the release offered: none is newer than the app's again. */
    public static void withdrawApk() {
        apk = null;
    }

    /**
     * Shows an image of kind "popups" or "splashs" at a position, live from yesterday to
     * tomorrow; an image of the same kind and id is replaced.
     */
    public static void publishPop(String kind, String id, String position, int priority, byte[] image) {
        publishPop(kind, id, position, priority, image, null);
    }

    /** The same, with the link (uriScheme) that a tap on the image opens. */
    public static void publishPop(String kind, String id, String position, int priority, byte[] image, String uriScheme) {
        String name = ModelEndpoints.md5(image);
        popImages.put(name, image);
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("id", id);
        bean.put("eventName", "pop_" + id);
        bean.put("begin", System.currentTimeMillis() - DAY_MS);
        bean.put("end", System.currentTimeMillis() + DAY_MS);
        bean.put("enable", true);
        bean.put("image", POP_IMAGE + name);
        if (uriScheme != null) bean.put("uriScheme", uriScheme);
        bean.put("position", position);
        bean.put("imageMd5", name);
        bean.put("priority", priority);
        List<Map<String, Object>> items = pops.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
        items.removeIf(item -> item.get("id").equals(id));
        items.add(bean);
    }

    public static void withdrawPop(String kind, String id) {
        List<Map<String, Object>> items = pops.get(kind);
        if (items != null) items.removeIf(item -> item.get("id").equals(id));
    }

    /** Places the address (127.0.0.1 for the app here) in a country. */
    public static void setIpCountry(String address, String isoCode) {
        ipCountries.put(address, isoCode);
    }

    public static void setFiatCurrency(String scene, String currency) {
        fiatCurrencies.put(scene, currency);
    }

    public static void setOtcBalance(String coin, String available) {
        WalletEndpoints.setBalance("OTC:" + coin, available);
    }

    public static void grantCoupon(String id, String status) {
        grantCoupon(id, status, Map.of());
    }

    /** A coupon with what it gives and its validity (coupon_type, award_amount, validity_end ...). */
    public static void grantCoupon(String id, String status, Map<String, Object> details) {
        coupons.removeIf(c -> c.get("coupon_id").equals(id));
        Map<String, Object> coupon = new HashMap<>(details);
        coupon.putAll(Map.of("coupon_id", id, "status", status, "created", System.currentTimeMillis()));
        coupons.add(coupon);
    }

    public static void clearCoupons() {
        coupons.clear();
    }

    public static String couponStatus(String id) {
        return coupons.stream().filter(c -> c.get("coupon_id").equals(id)).map(c -> (String) c.get("status")).findFirst().orElse(null);
    }

    /** Spends a coupon on an order of the scene: false unless it is one of the scene's coupons valid now. */
    static boolean useCoupon(String id, String scene) {
        if (sceneCoupons(scene).stream().noneMatch(c -> id.equals(c.get("id")))) return false;
        coupons.stream().filter(c -> c.get("coupon_id").equals(id)).forEach(c -> c.put("status", "USED"));
        return true;
    }

    public static String language() {
        return language;
    }

    public static List<Map<String, String>> logUploads() {
        return logUploads;
    }

    /**
     * The active coupons valid now for the scene (OTC, EXCHANGE): those whose "scene" detail names it, or that name
     * none; as scene coupons (id, what it gives, validity, the server's time).
     */
    private static List<Map<String, Object>> sceneCoupons(String scene) {
        long now = System.currentTimeMillis();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : coupons) {
            Object begin = c.getOrDefault("validity_begin", 0L);
            Object end = c.getOrDefault("validity_end", Long.MAX_VALUE);
            if (!"ACTIVE".equals(c.get("status")) || !scene.equals(c.getOrDefault("scene", scene))
                    || ((Number) begin).longValue() > now || ((Number) end).longValue() < now) {
                continue;
            }
            Map<String, Object> bean = new LinkedHashMap<>(c);
            bean.remove("coupon_id");
            bean.remove("scene");
            bean.remove("created");
            bean.put("id", c.get("coupon_id"));
            bean.put("current_timestamp", now);
            list.add(bean);
        }
        return list;
    }

    /**
     * BIND puts an active coupon on the signed-in party's side of the trade (in use from then on, releasing the one
     * there before); UNBIND takes the party's coupon off, active again.
     */
    private static void bindCoupon(HttpExchange exchange, Map<String, String> form) throws IOException {
        Map<String, Object> trade = OrderListEndpoints.trade(form.get("trade_id"));
        String user = OrderListEndpoints.user(exchange);
        String side = trade == null ? null
                : ((Map<?, ?>) trade.get("buyer")).get("id").equals(user) ? "buyer"
                : ((Map<?, ?>) trade.get("seller")).get("id").equals(user) ? "seller" : null;
        if (side == null) {
            sendJson(exchange, false, 404, "Trade " + form.get("trade_id") + " not found", null);
            return;
        }
        Map<String, Object> coupon = null;
        if ("BIND".equals(form.get("operation_type"))) {
            coupon = coupons.stream().filter(c -> c.get("coupon_id").equals(form.get("user_coupon_id"))
                    && "ACTIVE".equals(c.get("status"))).findFirst().orElse(null);
            if (coupon == null) {
                sendJson(exchange, false, 3201, "Coupon " + form.get("user_coupon_id") + " cannot be used", null);
                return;
            }
        }
        Map<String, Object> party = (Map<String, Object>) trade.get(side);
        Object bound = party.remove("coupon");
        if (bound != null) {
            coupons.stream().filter(c -> c.get("coupon_id").equals(((Map<?, ?>) bound).get("id")))
                    .forEach(c -> c.put("status", "ACTIVE"));
        }
        if (coupon != null) {
            coupon.put("status", "IN_USE");
            Map<String, Object> used = new LinkedHashMap<>();
            used.put("id", coupon.get("coupon_id"));
            for (String key : List.of("coupon_type", "award_amount", "award_crypto_currency", "award_discount")) {
                used.put(key, coupon.get(key));
            }
            party.put("coupon", used);
        }
        sendJson(exchange, null);
    }

    /** Answers path if it is one of these endpoints; false otherwise. */
    boolean handle(HttpExchange exchange, String path, String body, String baseUrl) throws IOException {
        switch (path) {
            case "w/wrapper/app/upgrade":
                Map<String, Object> upgrade = new LinkedHashMap<>();
                String installed = BackendStandIn.form(body).get("version_code");
                if (apk != null && apkVersionCode > Integer.parseInt(installed == null ? "0" : installed)) {
                    upgrade.put("apk", Map.of("forced", false, "version", apkVersion,
                            "url", baseUrl + APK + "cola-" + apkVersionCode + ".apk", "hash", ModelEndpoints.md5(apk),
                            "title", "Version " + apkVersion, "message", "A new version is ready",
                            "button_message", "Update"));
                }
                sendJson(exchange, upgrade);
                return true;
            case "w/wrapper/get_pops_config":
                Map<String, Object> config = new LinkedHashMap<>();
                for (String kind : List.of("popups", "splashs")) {
                    List<Map<String, Object>> items = new ArrayList<>();
                    for (Map<String, Object> item : pops.getOrDefault(kind, List.of())) {
                        Map<String, Object> copy = new LinkedHashMap<>(item);
                        copy.put("image", baseUrl + item.get("image"));
                        items.add(copy);
                    }
                    config.put(kind, Map.of("items", items, "updateTime", 0));
                }
                sendJson(exchange, config);
                return true;
            case "v2/ip_country_code/get":
                String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                String country = ipCountries.get(address);
                if (country == null) {
                    sendJson(exchange, false, 404, "No country for " + address, null);
                } else {
                    sendJson(exchange, country);
                }
                return true;
            case "kyc/country_codes":
                List<Map<String, Object>> list = new ArrayList<>();
                for (List<String> c : countries) {
                    list.add(Map.of("code", c.get(0), "name", c.get(1), "area_code", c.get(2)));
                }
                sendJson(exchange, Map.of("scene", BackendStandIn.form(body).get("scene"), "country_codes", list));
                return true;
            case "language/set":
                language = BackendStandIn.form(body).get("language");
                sendJson(exchange, null);
                return true;
            case "otc/account/list":
                List<Map<String, Object>> accounts = new ArrayList<>();
                WalletEndpoints.accounts("OTC").forEach((coin, available) -> accounts.add(Map.of("currency", coin, "available", available.toPlainString())));
                sendJson(exchange, Map.of("accounts", accounts));
                return true;
            case "scene/default/fiat_currency":
                String scene = BackendStandIn.form(body).get("scene");
                String chosen = AccountEndpoints.currency(exchange, scene);
                sendJson(exchange, Map.of("currency", chosen != null ? chosen : fiatCurrencies.getOrDefault(scene, "USD")));
                return true;
            case "coupon/me":
                Map<String, String> query = BackendStandIn.form(body);
                List<Map<String, Object>> page = new ArrayList<>();
                for (Map<String, Object> c : coupons) {
                    if (c.get("status").equals(query.get("status"))) page.add(c);
                }
                int total = page.size();
                int from = Math.min(total, Integer.parseInt(query.get("offset")));
                page = page.subList(from, Math.min(total, from + Integer.parseInt(query.get("limit"))));
                sendJson(exchange, Map.of("coupons", page, "total", total,
                        "current_timestamp", System.currentTimeMillis()));
                return true;
            case "coupon/otc":
            case "coupon/exchange":
                sendJson(exchange, Map.of("coupons", sceneCoupons(path.substring(7).toUpperCase())));
                return true;
            case "coupon/bind":
                bindCoupon(exchange, BackendStandIn.form(body));
                return true;
            case "log/upload":
                logUploads.add(multipart(exchange, body));
                sendJson(exchange, null);
                return true;
            default:
                break;
        }
        if (path.equals("w/wrapper/hybrid/modules")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<String, Module> e : modules.entrySet()) {
                Module module = e.getValue();
                Map<String, Object> bean = new LinkedHashMap<>();
                bean.put("id", e.getKey());
                bean.put("version_code", module.versionCode);
                bean.put("build_patch", baseUrl + MODULE_PATCH + e.getKey() + ".zip");
                bean.put("patch_hash", ModelEndpoints.md5(module.patch()));
                bean.put("priority", module.priority);
                bean.put("build_time", 0);
                list.add(bean);
            }
            sendJson(exchange, Map.of("modules", list));
            return true;
        }
        if (path.startsWith(APK) && apk != null) {
            ModelEndpoints.send(exchange, "application/vnd.android.package-archive", apk);
            return true;
        }
        if (path.startsWith(POP_IMAGE) && popImages.containsKey(path.substring(POP_IMAGE.length()))) {
            ModelEndpoints.send(exchange, "image/png", popImages.get(path.substring(POP_IMAGE.length())));
            return true;
        }
        if (path.startsWith(MODULE_PATCH) && path.endsWith(".zip")) {
            Module module = modules.get(path.substring(MODULE_PATCH.length(), path.length() - 4));
            if (module == null) return false;
            ModelEndpoints.send(exchange, "application/zip", module.patch());
            return true;
        }
        return false;
    }

    /** The parts of a multipart/form-data body of text parts, by name. */
    static Map<String, String> multipart(HttpExchange exchange, String body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find()) continue;
            parts.put(name.group(1), part.substring(split + 4, part.length() - 2));
        }
        return parts;
    }

    private static void sendJson(HttpExchange exchange, Object data) throws IOException {
        sendJson(exchange, true, 0, "", data);
    }

    private static void sendJson(HttpExchange exchange, boolean success, int code, String message, Object data)
            throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", success);
        body.put("code", code);
        body.put("message", message);
        body.put("data", data);
        ModelEndpoints.send(exchange, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(0L);
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
