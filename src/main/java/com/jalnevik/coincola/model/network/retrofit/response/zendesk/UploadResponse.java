/*
 * Deserialized body that wraps a single UploadBean in its upload field.
 */
package com.jalnevik.coincola.model.network.retrofit.response.zendesk;

import com.jalnevik.coincola.bean.zendesk.UploadBean;

public class UploadResponse {
    public UploadBean upload;
}
