/*
 * Builds the multipart form that uploads a log file: buildRequestBody turns the log_file path into
 * a file part and sends it beside the uuid, username and date text fields.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class UploadLogFileRequest {
    public String uuid;// uuid
    public String username;
    public String date;
    public String log_file;

    public RequestBody buildRequestBody() {
        File file = new File(log_file);
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/otcet-stream"), file);
        return new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("uuid", uuid)
                .addFormDataPart("username", username)
                .addFormDataPart("date", date)
                .addFormDataPart("log_file", file.getName(), fileBody)
                .build();
    }
}
