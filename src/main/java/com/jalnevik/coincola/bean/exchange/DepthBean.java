/*
 * Market depth for one symbol: bid and ask lists of OrderBookEntry price-volume pairs.
 */
package com.jalnevik.coincola.bean.exchange;

import java.util.List;

/**
 * 市场深度
 */
public class DepthBean {
    public String symbol;
    public int levels;
    public int price_precision;
    public List<OrderBookEntry> bids;
    public List<OrderBookEntry> asks;
}
