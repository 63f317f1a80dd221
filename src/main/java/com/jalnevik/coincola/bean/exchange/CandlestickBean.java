/*
 * Holds one candlestick point. Jackson builds it through CandlestickDeserializer, which accepts
 * either a six-element array or an object with named fields.
 */
package com.jalnevik.coincola.bean.exchange;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * 分时数据
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = CandlestickDeserializer.class)
public class CandlestickBean {
    public long timestamp;
    public String open;
    public String high;
    public String low;
    public String close;
    public String volume;
}
