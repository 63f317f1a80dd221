/*
 * Deposit address and its tag, read from the JSON key address_tag.
 */
package com.jalnevik.coincola.bean.wallet;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DepositAddressBean {
    public String address;
    @JsonProperty("address_tag")
    public String tag;
}
