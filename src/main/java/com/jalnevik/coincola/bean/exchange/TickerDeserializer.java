/*
 * Builds a TickerBean from one JSON ticker, given either as a seven-element array or as an object
 * with snake_case keys. The shape is picked with isArray, and the same seven values are filled
 * either way. Only volume is converted to BigDecimal; the two change figures become doubles, and
 * the rest stay text.
 */
package com.jalnevik.coincola.bean.exchange;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.math.BigDecimal;

public class TickerDeserializer extends JsonDeserializer<TickerBean> {

    @Override
    public TickerBean deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = jp.getCodec().readTree(jp);
        String symbol;
        String price;
        String volume;
        double priceChangePercent;
        double priceChange;
        String highPrice;
        String lowPrice;
        // Array order is symbol, price, volume, change percent, change, high, low. For example,
        // ["AB","10","2.5",0.01,0.1,"11","9"] gives a 0.01 fraction (1%) rise of 0.1.
        if (node.isArray()) {
            symbol = node.get(0).asText();
            price = node.get(1).asText();
            volume = node.get(2).asText();
            priceChangePercent = node.get(3).asDouble();
            priceChange = node.get(4).asDouble();
            highPrice = node.get(5).asText();
            lowPrice = node.get(6).asText();
        } else {
            symbol = node.get("symbol").asText();
            price = node.get("price").asText();
            volume = node.get("volume").asText();
            // asDouble also parses numeric text and falls back to 0.0 when the text is not a
            // number; a missing key throws NullPointerException.
            priceChangePercent = node.get("price_change_percent").asDouble();
            priceChange = node.get("price_change").asDouble();
            highPrice = node.get("high_price").asText();
            lowPrice = node.get("low_price").asText();
        }

        TickerBean tickerBean = new TickerBean();
        tickerBean.symbol = symbol;
        tickerBean.price = price;
        // Non-numeric volume text throws NumberFormatException here, including the "null" that
        // asText gives for a JSON null.
        tickerBean.totalVolume = new BigDecimal(volume);
        tickerBean.priceChangePercent = priceChangePercent;
        tickerBean.priceChange = priceChange;
        tickerBean.highPrice = highPrice;
        tickerBean.lowPrice = lowPrice;
        return tickerBean;
    }
}
