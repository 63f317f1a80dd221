/*
 * Pairs an Attachment with a token string for one uploaded file.
 */
package com.jalnevik.coincola.bean.zendesk;

public class UploadBean {

    public Attachment attachment;
    public String token;

}
