/*
 * Wraps a list of chat messages read from the messages key.
 */
package com.jalnevik.coincola.model.network.retrofit.response.others;

import com.jalnevik.coincola.bean.otc.chat.RongBaseMessageBean;

import java.util.List;

public class RongMessageResponse {
    public List<RongBaseMessageBean> messages;
}
