/*
 * Wraps the list of gift card tag beans sent under the key tags.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc.ad;

import com.jalnevik.coincola.bean.otc.advertise.GiftCardTagBean;

import java.util.List;

public class GiftCardTagListResponse {
    public List<GiftCardTagBean> tags;
}
