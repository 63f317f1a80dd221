/*
 * Text fields and a page URL, plus one banner image with its own link URL.
 */
package com.jalnevik.coincola.bean.other;

public class ColaReportBean {
    public String title;
    public String desc;
    public String url;
    public String bannerImageUrl;
    public String bannerLinkUrl;
}
