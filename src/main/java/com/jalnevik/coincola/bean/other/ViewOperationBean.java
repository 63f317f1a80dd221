/*
 * Holds two string values, one under register and one under redPacket.
 */
package com.jalnevik.coincola.bean.other;

public class ViewOperationBean {
    public String register;
    public String redPacket;
}
