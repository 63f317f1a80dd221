/*
 * Holds two strings for an uploaded chat image, read from the zh-CN and en-US keys.
 */
package com.jalnevik.coincola.model.network.retrofit.response.others;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UploadChatImageResponse {
    @JsonProperty("zh-CN")
    public String qcloud;
    @JsonProperty("en-US")
    public String aws;
}
