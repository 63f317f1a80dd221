/*
 * Image, link URL, label and event name for one operation entry.
 */
package com.jalnevik.coincola.bean.other;

public class OperationBean {
    public String imageUrl;
    public String url;
    public String label;
    public String eventName;
}
