/*
 * Builds a TradeBean from one JSON trade, given either as a positional array or as an object with
 * named keys. Every value except timestamp is kept as text.
 */
package com.jalnevik.coincola.bean.exchange;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class TradeDeserializer extends JsonDeserializer<TradeBean> {

    @Override
    public TradeBean deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = jp.getCodec().readTree(jp);
        String price;
        String volume;
        String side;
        long timestamp;
        // Array order differs from the object field order: price, volume, timestamp, side. For
        // example, ["10","2",5,"BUY"] gives price "10", volume "2", timestamp 5 and side "BUY".
        if (node.isArray()) {
            price = node.get(0).asText();
            volume = node.get(1).asText();
            timestamp = node.get(2).asLong();
            side = node.get(3).asText();
        } else {
            // A missing key makes get return null, so the chained call throws NullPointerException
            // instead of producing a half-filled trade.
            timestamp = node.get("timestamp").asLong();
            side = node.get("side").asText();
            price = node.get("price").asText();
            volume = node.get("volume").asText();
        }

        TradeBean tradeBean = new TradeBean();
        tradeBean.timestamp = timestamp;
        tradeBean.side = side;
        tradeBean.price = price;
        tradeBean.volume = volume;
        return tradeBean;
    }
}
