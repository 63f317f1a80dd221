/*
 * Advertisement list plus an optional newbie-only ad; newbie_only_ad is nullable, so check it
 * before use.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc.ad;

import androidx.annotation.Nullable;

import com.jalnevik.coincola.bean.otc.advertise.AdItemBean;
import com.jalnevik.coincola.bean.otc.advertise.NewbieOnlyAdBean;

import java.util.List;

public class AdListResponse {
    public List<AdItemBean> advertisements;
    @Nullable
    public NewbieOnlyAdBean newbie_only_ad;
}
