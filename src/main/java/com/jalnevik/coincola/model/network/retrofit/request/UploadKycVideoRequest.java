/*
 * Wraps the video at the path in video_file into a multipart/form-data body with one video_file
 * part typed video/mp4.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class UploadKycVideoRequest {
    public String video_file;

    public RequestBody buildRequestBody() {
        final File file = new File(video_file);
        // The file is read when the request is written, not here; the part's file name is the
        // file's own name.
        final RequestBody requestBody = RequestBody.create(MediaType.parse("video/mp4"), file);
        return new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("video_file", file.getName(), requestBody)
                .build();
    }

}
