/*
 * Contact details; only a WeChat account is held, as a username and a QR code image URL.
 */
package com.jalnevik.coincola.bean.other;

public class ContactBean {
    public SocialPlatform wechat;

    public static class SocialPlatform {
        public String username;
        public String qrcodeImageUrl;
    }
}
