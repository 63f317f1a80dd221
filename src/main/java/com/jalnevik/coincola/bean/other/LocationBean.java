/*
 * Pairs a country code with its phone code, both held as strings.
 */
package com.jalnevik.coincola.bean.other;

/**
 * 国家和区号
 */
public class LocationBean {
    public String country_code;
    public String country_phone_code;
}
