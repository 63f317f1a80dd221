/*
 * Flattens the private message fields into a string map under their own names.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

import java.util.HashMap;
import java.util.Map;

public class PublishRongPrivateMessageRequest {
    public String to_user_id;
    public String chat_id;
    public String advertisement_sn;
    public String trade_id;
    public String object_name;
    public String content;
    public String push_content;
    public String push_data;


    public Map<String, String> toMap() {
        final Map<String, String> map = new HashMap<>();
        map.put("to_user_id", to_user_id);
        map.put("chat_id", chat_id);
        // Only advertisement_sn and trade_id are left out when null, so a message tied to neither
        // carries neither key; the other six keys are always present, possibly with null values.
        if (advertisement_sn != null)
            map.put("advertisement_sn", advertisement_sn);
        if (trade_id != null)
            map.put("trade_id", trade_id);
        map.put("object_name", object_name);
        map.put("content", content);
        map.put("push_content", push_content);
        map.put("push_data", push_data);
        return map;
    }
}
