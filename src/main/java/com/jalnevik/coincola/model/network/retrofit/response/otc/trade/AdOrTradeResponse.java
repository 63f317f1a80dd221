/*
 * Carries a type string with a nullable advertisement and a nullable trade, so null-check each one
 * before use.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc.trade;

import androidx.annotation.Nullable;

import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean;
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean;

public class AdOrTradeResponse {
    public String type;
    @Nullable
    public AdvertiseDetailBean advertisement;
    @Nullable
    public AdvertiseTradeBean trade;
}
