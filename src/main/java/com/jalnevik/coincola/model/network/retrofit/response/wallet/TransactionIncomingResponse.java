/*
 * Holds incoming transaction entries under the txs key and a total count.
 */
package com.jalnevik.coincola.model.network.retrofit.response.wallet;

import com.jalnevik.coincola.bean.wallet.IncomingBean;

import java.util.List;

public class TransactionIncomingResponse {

    public int total;
    public List<IncomingBean> txs;
}
