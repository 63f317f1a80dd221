/*
 * Holds outgoing transaction entries under the txs key and a total count.
 */
package com.jalnevik.coincola.model.network.retrofit.response.wallet;

import com.jalnevik.coincola.bean.wallet.OutGoingBean;

import java.util.List;

public class TransactionOutgoingResponse {
    public int total;
    public List<OutGoingBean> txs;
}
