/*
 * Title, description and URL, plus left and right images, each with its own link URL.
 */
package com.jalnevik.coincola.bean.other;

public class ColaSchoolBean {
    public String title;
    public String desc;
    public String url;
    public String leftImageUrl;
    public String leftLinkUrl;
    public String rightImageUrl;
    public String rightLinkUrl;
}
