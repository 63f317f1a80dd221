/*
 * Wraps one advertisement detail bean under the key advertisement.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc.ad;

import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean;

public class AdDetailResponse {
    public AdvertiseDetailBean advertisement;
}
