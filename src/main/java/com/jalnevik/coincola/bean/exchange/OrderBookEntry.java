/*
 * One order-book level as price and volume strings, read by OrderBookEntryDeserializer from either
 * an array or a named object.
 */
package com.jalnevik.coincola.bean.exchange;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = OrderBookEntryDeserializer.class)
public class OrderBookEntry {
    public String price;
    public String volume;
}
