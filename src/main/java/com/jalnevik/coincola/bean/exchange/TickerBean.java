/*
 * Holds one symbol's 24-hour ticker figures. TickerDeserializer builds it from an array or an
 * object, and currencyPrice is filled in only in memory.
 */
package com.jalnevik.coincola.bean.exchange;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = TickerDeserializer.class)
public class TickerBean extends SimpleTicker {
    public TickerBean() {
    }

    public TickerBean(String symbol) {
        super(symbol);
    }

    //------------------参与序列化部分------------------

    @Nullable
    public String price;// 最新成交价
    /**
     * Filled from the wire volume text. The deserializer throws NumberFormatException when that
     * text is not a decimal.
     */
    @Nullable
    public BigDecimal totalVolume;// 24小时成交量, totalVolume = quantityTotal * price
    public double priceChangePercent;// 24小时涨跌幅, 0.01表示1%
    public double priceChange;// 24小时涨跌
    @Nullable
    public String highPrice;// 24小时最高价
    @Nullable
    public String lowPrice;// 24小时最低价

    //------------------仅在内存中部分------------------
    @JsonIgnore
    @Nullable
    public CurrencyPriceBean currencyPrice;// 转成另一币种价格


}
