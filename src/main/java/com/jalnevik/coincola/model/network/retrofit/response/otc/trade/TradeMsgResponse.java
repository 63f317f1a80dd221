/*
 * Wraps trade message beans sent under the key cycle_display_datas.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc.trade;

import com.jalnevik.coincola.bean.otc.TradeMessageBean;

import java.util.List;

public class TradeMsgResponse {
    public List<TradeMessageBean> cycle_display_datas;
}
