/*
 * Holds exchange transaction entries under the assets key, plus a total count.
 */
package com.jalnevik.coincola.model.network.retrofit.response.wallet;

import com.jalnevik.coincola.bean.wallet.ExchangeTransactionsBean;

import java.util.ArrayList;

public class ExchangeTradeListResponse {

    public ArrayList<ExchangeTransactionsBean> assets;
    public int total;
}
