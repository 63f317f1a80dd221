/*
 * Parses one order-book level into an OrderBookEntry from either of two JSON shapes and keeps both
 * values as text.
 */
package com.jalnevik.coincola.bean.exchange;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class OrderBookEntryDeserializer extends JsonDeserializer<OrderBookEntry> {

    @Override
    public OrderBookEntry deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = jp.getCodec().readTree(jp);
        String price;
        String volume;
        // Array form is [price, volume]. For example, ["100.5","3"] gives price "100.5" and volume
        // "3", and numeric elements become their text form. A missing element or key makes get
        // return null, so asText throws NullPointerException.
        if (node.isArray()) {
            price = node.get(0).asText();
            volume = node.get(1).asText();
        } else {
            price = node.get("price").asText();
            volume = node.get("volume").asText();
        }

        OrderBookEntry orderBookEntry = new OrderBookEntry();
        orderBookEntry.price = price;
        orderBookEntry.volume = volume;
        return orderBookEntry;
    }
}
