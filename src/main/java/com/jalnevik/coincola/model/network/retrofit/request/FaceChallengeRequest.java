/*
 * Holds the results of a face liveness check and builds them into one multipart/form-data body:
 * six text parts plus two file parts read from the paths held in liveness_data_file and
 * selfie_file.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * All fields are final and set once by the constructor, so one instance stands for one upload.
 */
public class FaceChallengeRequest {
    private final String action_type;
    private final String face_challenge_request_id;
    // file
    private final String liveness_data_file;
    private final String liveness_data_signature;
    private final String liveness_request_id;
    private final String liveness_result_code;
    // file
    private final String selfie_file;
    private final String selfie_signature;

    public FaceChallengeRequest(
            String action_type,
            String face_challenge_request_id,
            String liveness_data_file,
            String liveness_data_signature,
            String liveness_request_id,
            String liveness_result_code,
            String selfie_file,
            String selfie_signature) {
        this.action_type = action_type;
        this.face_challenge_request_id = face_challenge_request_id;
        this.liveness_data_file = liveness_data_file;
        this.liveness_data_signature = liveness_data_signature;
        this.liveness_request_id = liveness_request_id;
        this.liveness_result_code = liveness_result_code;
        this.selfie_file = selfie_file;
        this.selfie_signature = selfie_signature;
    }

    public RequestBody buildRequestBody() {
        // A file body opens its file only when the request is written, so both paths must still
        // point to existing files at send time, not only when this method runs.
        final RequestBody livenessDataFileRequestBody = RequestBody.create(MediaType.parse("application/octet-stream"), new File(liveness_data_file));
        final RequestBody selfieFileRequestBody = RequestBody.create(MediaType.parse("image/bmp"), new File(selfie_file));
        // Each file part gets a fixed file name equal to its part name rather than the file's own
        // name, and the selfie part is typed image/bmp.
        return new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("action_type", action_type)
                .addFormDataPart("face_challenge_request_id", face_challenge_request_id)
                .addFormDataPart("liveness_data_file", "liveness_data_file", livenessDataFileRequestBody)
                .addFormDataPart("liveness_data_signature", liveness_data_signature)
                .addFormDataPart("liveness_request_id", liveness_request_id)
                .addFormDataPart("liveness_result_code", liveness_result_code)
                .addFormDataPart("selfie_file", "selfie_file", selfieFileRequestBody)
                .addFormDataPart("selfie_signature", selfie_signature)
                .build();
    }
}
