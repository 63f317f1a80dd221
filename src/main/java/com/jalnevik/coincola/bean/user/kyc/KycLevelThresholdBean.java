/*
 * Holds a country's currency and per-level threshold strings, with shared marker constants for
 * overseas, unlimited and gift card entries.
 */
package com.jalnevik.coincola.bean.user.kyc;

public class KycLevelThresholdBean {
    public final static String COUNTRY_OVERSEAS = "UNKNOWN";
    public final static String UNLIMITED = "unlimited";//无限制
    public final static String GIFT_CARD =  "XX";//GIFT卡

    public String country_code;
    public String currency;
    public String none;
    public String face;
    public String document;
    public String verified;
}
