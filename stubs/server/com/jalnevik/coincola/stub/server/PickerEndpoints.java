/*
 * The backend stand-in's endpoints for the app's pickers: the countries of a scene with their area
 * codes (kyc/country_codes), the fiat currencies of a scene (scene/fiat_currency) and the payment
 * providers of a scene (otc/payment_type). Each list is held per scene (the tests set it) and
 * answered for the scene the request names; a scene with no list is refused, except for
 * countries, where CoreEndpoints answers the scenes held here not. An ad's payment methods take
 * their names and channels from the providers of its scene (AdEndpoints).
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

public final class PickerEndpoints {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** The countries by scene: code, name, area code and whether each is popular. */
    private static final Map<String, List<Map<String, Object>>> countries = new ConcurrentHashMap<>();
    /** The fiat currencies by scene: code, name, popular. */
    private static final Map<String, List<Map<String, Object>>> currencies = new ConcurrentHashMap<>();
    /** The payment providers by scene: code, name, channel (BANK_TRANSFER, ONLINE_WALLET, GIFT_CARD), popular. */
    private static final Map<String, List<Map<String, Object>>> payments = new ConcurrentHashMap<>();

    public static void addCountry(String scene, String code, String name, String areaCode, boolean popular) {
        add(countries, scene, "code", code, "name", name, "area_code", areaCode, "is_popular", popular);
    }

    public static void addCurrency(String scene, String code, String name, boolean popular) {
        add(currencies, scene, "code", code, "name", name, "is_popular", popular);
    }

    public static void addPayment(String scene, String code, String name, String channel, boolean popular) {
        add(payments, scene, "code", code, "name", name, "channel", channel, "is_popular", popular);
    }

    /** The payment provider of the scene with the code; null when the scene's list has none. */
    static Map<String, Object> payment(String scene, String code) {
        List<Map<String, Object>> list = payments.getOrDefault(scene, List.of());
        synchronized (list) {
            return list.stream().filter(p -> p.get("code").equals(code)).findFirst().orElse(null);
        }
    }

    /** Forgets every list held for the scene. */
    public static void clear(String scene) {
        countries.remove(scene);
        currencies.remove(scene);
        payments.remove(scene);
    }

    private static void add(Map<String, List<Map<String, Object>>> lists, String scene, Object... fields) {
        Map<String, Object> item = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) item.put((String) fields[i], fields[i + 1]);
        List<Map<String, Object>> list = lists.computeIfAbsent(scene, k -> new ArrayList<>());
        synchronized (list) {
            list.removeIf(old -> old.get("code").equals(item.get("code")));
            list.add(item);
        }
    }

    /** Answers path if it is one of these endpoints; false otherwise. */
    static boolean handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        String scene = form.get("scene");
        switch (path) {
            case "kyc/country_codes":
                if (!countries.containsKey(scene)) return false;
                answer(exchange, scene, "country_codes", countries.get(scene));
                return true;
            case "scene/fiat_currency":
                answer(exchange, scene, "fiat_currencies", currencies.get(scene));
                return true;
            case "otc/payment_type":
                answer(exchange, scene, "payment_providers", payments.get(scene));
                return true;
            default:
                return false;
        }
    }

    private static void answer(HttpExchange exchange, String scene, String name, List<Map<String, Object>> list)
            throws IOException {
        Object body;
        if (list == null) {
            body = BackendStandIn.envelope(false, 4004, "No " + name + " for scene " + scene, null);
        } else {
            synchronized (list) {
                body = BackendStandIn.envelope(true, 0, "", Map.of("scene", scene, name, new ArrayList<>(list)));
            }
        }
        ModelEndpoints.send(exchange, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
    }
}
