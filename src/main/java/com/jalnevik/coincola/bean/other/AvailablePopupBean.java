/*
 * Pairs a popup id with a flag for whether that popup is available.
 */
package com.jalnevik.coincola.bean.other;

public class AvailablePopupBean {
    public String popups_id;
    public boolean available;
}
