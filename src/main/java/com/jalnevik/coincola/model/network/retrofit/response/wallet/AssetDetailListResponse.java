/*
 * Holds asset transactions together with a total count reported by the server.
 */
package com.jalnevik.coincola.model.network.retrofit.response.wallet;

import com.jalnevik.coincola.bean.wallet.AssetTransactionBean;

import java.util.List;

public class AssetDetailListResponse {
    public int total;
    public List<AssetTransactionBean> transactions;

}
