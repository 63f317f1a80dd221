/*
 * Base ticker holding only a trading symbol; TickerBean extends it with price figures.
 */
package com.jalnevik.coincola.bean.exchange;

public class SimpleTicker {
    public String symbol;

    public SimpleTicker() {
    }

    public SimpleTicker(String symbol) {
        this.symbol = symbol;
    }
}
