/*
 * One notice: its title and the URL it links to.
 */
package com.jalnevik.coincola.bean.other;

public class NoticeBean {
    public String title;
    public String url;
}
