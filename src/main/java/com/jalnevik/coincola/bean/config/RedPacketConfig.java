/*
 * Holds red packet amount limits as string-keyed BigDecimal maps, which keep amounts as exact
 * decimals.
 */
package com.jalnevik.coincola.bean.config;

import androidx.collection.ArrayMap;

import java.math.BigDecimal;

public class RedPacketConfig {

    public ArrayMap<String, BigDecimal> single_max_limit;//单个红包最大金额
    public ArrayMap<String, BigDecimal> min_limit;//普通红包 最小金额
    public ArrayMap<String, BigDecimal> max_limit;//普通红包 最大金额
}
