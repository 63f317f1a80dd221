/*
 * Collects the fields of an ad to publish and flattens them into a string map of form values,
 * leaving out the keys whose value is null.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

import com.jalnevik.coincola.bean.otc.advertise.TimeRangeBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdPublishRequest {
    public String trade_type;
    public String crypto_currency;
    public String currency;
    public String country_code;
    public String margin;
    public String max_price;
    public String min_price;
    public String payment_provider;
    public String[] payment_providers;
    public String message;
    public boolean require_trusted_by_advertiser;
    public boolean require_identification;
    public String max_amount;
    public String min_amount;
    public String discount_rate;
    public String payment_window_minutes;
    public TimeRangeBean[] opening_hours;
    public List<String> tags;
    public List<Integer> exact_amounts;


    /**
     * Skips null values so an unset field sends no key at all rather than a null entry.
     */
    private void put(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public Map<String, String> toPublishMap() {
        final Map<String, String> map = new HashMap<>();
        put(map, "trade_type", trade_type);
        put(map, "crypto_currency", crypto_currency);
        put(map, "currency", currency);
        put(map, "country_code", country_code);
        put(map, "margin", margin);
        put(map, "max_price", max_price);
        put(map, "min_price", min_price);
        put(map, "max_amount", max_amount);
        put(map, "min_amount", min_amount);
        // payment_providers must be non-null; its entries are numbered from 1 and stored without
        // the null check, e.g. {"A","B"} gives payment_provider_1=A and payment_provider_2=B.
        for (int i = 0; i < payment_providers.length; i++) {
            map.put("payment_provider_" + (i + 1), payment_providers[i]);
        }
        put(map, "payment_window_minutes", payment_window_minutes);
        put(map, "message", message);
        // 权限设置
        put(map, "require_trusted_by_advertiser", String.valueOf(require_trusted_by_advertiser));
        // String.valueOf never yields null for a boolean, so each of these flags is always sent,
        // and require_sms_verification always as false.
        put(map, "require_identification", String.valueOf(require_identification));
        put(map, "require_sms_verification", String.valueOf(false));
        // 营业时间
        for (int i = 0; i < opening_hours.length; i++) {
            // opening_hours must be non-null; ranges are numbered from 0, with suffix _0 for begin
            // and _1 for end, so two ranges give opening_hours_0_0, opening_hours_0_1,
            // opening_hours_1_0 and opening_hours_1_1.
            final TimeRangeBean item = opening_hours[i];
            put(map, "opening_hours_" + i + "_0", String.valueOf(item.begin));
            put(map, "opening_hours_" + i + "_1", String.valueOf(item.end));
        }
        return map;
    }
}
