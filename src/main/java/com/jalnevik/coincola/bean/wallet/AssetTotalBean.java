/*
 * Per-currency asset total from JSON. The fiat fields are marked JsonIgnore, so Jackson never
 * fills or writes them.
 */
package com.jalnevik.coincola.bean.wallet;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

/*资产总览*/
public class AssetTotalBean {
    public String type;
    public String crypto_currency;
    public String quantity;

    //自定义
    @JsonIgnore
    public String fiat_currency;
    @JsonIgnore
    public BigDecimal fiat_total_amount;
}
