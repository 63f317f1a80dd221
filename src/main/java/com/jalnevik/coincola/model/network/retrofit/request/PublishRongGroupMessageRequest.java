/*
 * Flattens the group message fields into a string map under their own names.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

import java.util.HashMap;
import java.util.Map;

public class PublishRongGroupMessageRequest {
    public String trade_id;
    public String group_id;
    public String object_name;
    public String content;
    public String push_content;
    public String push_data;


    /**
     * Every key is put even when its value is null, since HashMap accepts null values, so the map
     * always holds all six keys.
     */
    public Map<String, String> toMap() {
        final Map<String, String> map = new HashMap<>();
        map.put("trade_id", trade_id);
        map.put("group_id", group_id);
        map.put("object_name", object_name);
        map.put("content", content);
        map.put("push_content", push_content);
        map.put("push_data", push_data);
        return map;
    }
}
