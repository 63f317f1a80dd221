/*
 * Turns one JSON candlestick into a CandlestickBean. It reads the node as a tree and accepts two
 * wire shapes: a positional array, or an object keyed by field name. Prices and volume stay as
 * text.
 */
package com.jalnevik.coincola.bean.exchange;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class CandlestickDeserializer extends JsonDeserializer<CandlestickBean> {

    @Override
    public CandlestickBean deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = jp.getCodec().readTree(jp);
        long timestamp;
        String open;
        String high;
        String low;
        String close;
        String volume;
        // Array order is timestamp, open, high, low, close, volume. For example,
        // [5,"1.2","1.5","1.1","1.3","20"] gives timestamp 5, open "1.2" and volume "20".
        if (node.isArray()) {
            timestamp = node.get(0).asLong();
            open = node.get(1).asText();
            high = node.get(2).asText();
            low = node.get(3).asText();
            close = node.get(4).asText();
            volume = node.get(5).asText();
        } else {
            // A missing key or short array makes get return null, and the chained asLong or asText
            // throws NullPointerException. asText keeps numbers as written, so nothing is rounded
            // here.
            timestamp = node.get("timestamp").asLong();
            open = node.get("open").asText();
            high = node.get("high").asText();
            low = node.get("low").asText();
            close = node.get("close").asText();
            volume = node.get("volume").asText();
        }

        CandlestickBean candlestickBean = new CandlestickBean();
        candlestickBean.timestamp = timestamp;
        candlestickBean.open = open;
        candlestickBean.high = high;
        candlestickBean.low = low;
        candlestickBean.close = close;
        candlestickBean.volume = volume;
        return candlestickBean;
    }
}
