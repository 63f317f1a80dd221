/*
 * Packs a recorded video and optional identity details into a multipart form for a silent liveness
 * check. The video part is always present, while each text field is added only when it holds text.
 * The Parcelable methods carry all five fields between components.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class VerifySilentLivenessRequest implements Parcelable {

    public String country_code;
    public String cert_type;
    public String cert_number;
    public String real_name;
    public String video_file;

    public RequestBody buildRequestBody() {
        RequestBody data_file_body = RequestBody.create(MediaType.parse("video/mp4"), new File(video_file));
        // The video is sent as mp4 under the fixed filename video_file, and OkHttp reads it from
        // disk only when the body is written.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))// 以表单形式进行提交
                .addFormDataPart("video_file", "video_file", data_file_body);
        // TextUtils.isEmpty is true for both null and an empty string. For example, a request with
        // only video_file and real_name set yields a form with just those two parts.
        if (!TextUtils.isEmpty(country_code))
            builder.addFormDataPart("country_code", country_code);
        if (!TextUtils.isEmpty(cert_type))
            builder.addFormDataPart("cert_type", cert_type);
        if (!TextUtils.isEmpty(cert_number))
            builder.addFormDataPart("cert_number", cert_number);
        if (!TextUtils.isEmpty(real_name))
            builder.addFormDataPart("real_name", real_name);
        return builder.build();
    }

    public VerifySilentLivenessRequest() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the constructor below.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.country_code);
        dest.writeString(this.cert_type);
        dest.writeString(this.cert_number);
        dest.writeString(this.real_name);
        dest.writeString(this.video_file);
    }

    protected VerifySilentLivenessRequest(Parcel in) {
        this.country_code = in.readString();
        this.cert_type = in.readString();
        this.cert_number = in.readString();
        this.real_name = in.readString();
        this.video_file = in.readString();
    }

    public static final Creator<VerifySilentLivenessRequest> CREATOR = new Creator<VerifySilentLivenessRequest>() {
        @Override
        public VerifySilentLivenessRequest createFromParcel(Parcel source) {
            return new VerifySilentLivenessRequest(source);
        }

        @Override
        public VerifySilentLivenessRequest[] newArray(int size) {
            return new VerifySilentLivenessRequest[size];
        }
    };
}
