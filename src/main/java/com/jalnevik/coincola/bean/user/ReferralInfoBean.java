/*
 * Title, description and url text for referral content.
 */
package com.jalnevik.coincola.bean.user;

public class ReferralInfoBean {
    /**
     * title:""
     * description:"",
     * url:"",
     */
    public String title;
    public String description;
    public String url;
}
