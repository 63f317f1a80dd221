/*
 * Carries the inputs of a named liveness check and turns them into a multipart upload.
 * buildRequestBody reads the two stored file paths and sends them as file parts beside three text
 * fields. The Parcelable methods let the whole request pass between Android components as plain
 * strings, so only paths, not file contents, travel through the parcel.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class VerifyChinaLivenessNamedRequest implements Parcelable {

    public String country_code;
    public String liveness_data_file;
    public String liveness_request_id;
    public String liveness_result_code;
    /**
     * Path of the selfie image, sent under the form name selfie_file.
     */
    public String selfile_file;

    /**
     * Both file parts get fixed filenames equal to their form names rather than their names on
     * disk. OkHttp reads the files only when the body is written, so a missing path shows up
     * during the upload, not here.
     */
    public RequestBody buildRequestBody() {
        RequestBody data_file_body = RequestBody.create(
                MediaType.parse("application/otcet-stream"), new File(liveness_data_file));// liveness_data_file
        RequestBody selfie_file_body = RequestBody.create(
                MediaType.parse("image/bmp"), new File(selfile_file));
        return new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("country_code", country_code)
                .addFormDataPart("liveness_data_file", "liveness_data_file", data_file_body)
                .addFormDataPart("liveness_request_id", liveness_request_id)
                .addFormDataPart("liveness_result_code", liveness_result_code)
                .addFormDataPart("selfie_file", "selfie_file", selfie_file_body)
                .build();
    }

    public VerifyChinaLivenessNamedRequest() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the five fields in a fixed order, and the Parcel constructor below must read them
     * back in exactly the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.country_code);
        dest.writeString(this.liveness_data_file);
        dest.writeString(this.liveness_request_id);
        dest.writeString(this.liveness_result_code);
        dest.writeString(this.selfile_file);
    }

    protected VerifyChinaLivenessNamedRequest(Parcel in) {
        this.country_code = in.readString();
        this.liveness_data_file = in.readString();
        this.liveness_request_id = in.readString();
        this.liveness_result_code = in.readString();
        this.selfile_file = in.readString();
    }

    public static final Parcelable.Creator<VerifyChinaLivenessNamedRequest> CREATOR = new Parcelable.Creator<VerifyChinaLivenessNamedRequest>() {
        @Override
        public VerifyChinaLivenessNamedRequest createFromParcel(Parcel source) {
            return new VerifyChinaLivenessNamedRequest(source);
        }

        @Override
        public VerifyChinaLivenessNamedRequest[] newArray(int size) {
            return new VerifyChinaLivenessNamedRequest[size];
        }
    };
}
