/*
 * Plain data holder for an ad: id, float price, and open and currency strings.
 */
package com.jalnevik.coincola.bean.otc.advertise;

public class NewbieOnlyAdBean {
    public String id;
    public float price;
    public String open;
    public String currency;
}
