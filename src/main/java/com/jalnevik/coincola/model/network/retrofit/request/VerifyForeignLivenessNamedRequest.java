/*
 * Carries the result of a liveness check with signed data and selfie files and turns it into a
 * multipart form. The Parcelable methods move all seven fields between components as strings.
 * buildRequestBody reads the two paths as files and sends them with their signatures, request id
 * and result code.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class VerifyForeignLivenessNamedRequest implements Parcelable {

    public String country_code;
    public String liveness_data_file;
    public String liveness_data_signature;
    public String liveness_request_id;
    public String liveness_result_code;
    public String selfie_file;
    public String selfie_signature;


    /**
     * Each signature text part follows its matching file part in the form. The file parts get
     * their form name as filename instead of the local name.
     */
    public RequestBody buildRequestBody() {
        RequestBody data_file_body = RequestBody.create(
                MediaType.parse("application/otcet-stream"), new File(liveness_data_file));// liveness_data_file
        RequestBody selfie_file_body = RequestBody.create(
                MediaType.parse("image/bmp"), new File(selfie_file));
        return new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("liveness_data_file", "liveness_data_file", data_file_body)
                .addFormDataPart("liveness_data_signature", liveness_data_signature)
                .addFormDataPart("liveness_request_id", liveness_request_id)
                .addFormDataPart("liveness_result_code", liveness_result_code)
                .addFormDataPart("selfie_file", "selfie_file", selfie_file_body)
                .addFormDataPart("selfie_signature", selfie_signature)
                .build();
    }

    public VerifyForeignLivenessNamedRequest() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The seven writes fix the parcel layout, and the constructor below must read them in the same
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.country_code);
        dest.writeString(this.liveness_data_file);
        dest.writeString(this.liveness_data_signature);
        dest.writeString(this.liveness_request_id);
        dest.writeString(this.liveness_result_code);
        dest.writeString(this.selfie_file);
        dest.writeString(this.selfie_signature);
    }

    /**
     * Reads the fields back in write order; reordering only one side would put a path into a
     * signature field, and so on.
     */
    protected VerifyForeignLivenessNamedRequest(Parcel in) {
        this.country_code = in.readString();
        this.liveness_data_file = in.readString();
        this.liveness_data_signature = in.readString();
        this.liveness_request_id = in.readString();
        this.liveness_result_code = in.readString();
        this.selfie_file = in.readString();
        this.selfie_signature = in.readString();
    }

    /**
     * Used by Android to recreate the request from a Parcel, for example when it travels in an
     * Intent extra.
     */
    public static final Parcelable.Creator<VerifyForeignLivenessNamedRequest> CREATOR = new Parcelable.Creator<VerifyForeignLivenessNamedRequest>() {
        @Override
        public VerifyForeignLivenessNamedRequest createFromParcel(Parcel source) {
            return new VerifyForeignLivenessNamedRequest(source);
        }

        @Override
        public VerifyForeignLivenessNamedRequest[] newArray(int size) {
            return new VerifyForeignLivenessNamedRequest[size];
        }
    };
}
