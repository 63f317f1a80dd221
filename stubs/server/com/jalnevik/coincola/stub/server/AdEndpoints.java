/*
 * The backend stand-in's endpoints for the OTC ad screens: POST currency/exchange_rate gives the
 * fiat exchange rates against a base currency, computed from the rates held against USD (the
 * tests set them); a base with no rate is refused.
 */
package com.jalnevik.coincola.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdEndpoints {

    /** How much of each fiat one USD buys. */
    private static final Map<String, BigDecimal> usdRates = new ConcurrentHashMap<>(Map.of("USD", BigDecimal.ONE));

    public static void setUsdRate(String currency, String rate) {
        usdRates.put(currency, new BigDecimal(rate));
    }

    /** How much of currency one USD buys; null when none is set. */
    static BigDecimal usdRate(String currency) {
        return usdRates.get(currency);
    }

    /** Answers path if it is one of these endpoints; false otherwise. */
    static boolean handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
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
}
