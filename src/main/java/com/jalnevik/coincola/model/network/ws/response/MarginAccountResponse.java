/*
 * Incoming message that pairs a channel name with a list of MarginSymbolAssetBean items.
 */
package com.jalnevik.coincola.model.network.ws.response;

import com.jalnevik.coincola.bean.wallet.margin.MarginSymbolAssetBean;

import java.util.List;

public class MarginAccountResponse {
    public String channel;
    public List<MarginSymbolAssetBean> data;
}
