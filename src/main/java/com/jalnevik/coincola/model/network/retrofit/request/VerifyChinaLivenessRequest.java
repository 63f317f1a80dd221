/*
 * Holds the full inputs of an identity-bound liveness check: the ID number and name, plus the
 * liveness data and selfie files with their signatures. It packs them into one multipart form.
 * Callers fill the public fields, may pass the object through a Parcel, and then call
 * buildRequestBody, which turns the two stored paths into file parts and everything else into text
 * parts.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class VerifyChinaLivenessRequest implements Parcelable {

    public String country_code;
    public String idnumber; // String	身份证号
    public String name; // String	姓名
    public String liveness_data_file;
    public String liveness_data_signature;
    public String liveness_request_id;
    public String liveness_result_code;
    public String selfie_file;
    public String selfie_signature;

    /**
     * The liveness data is sent as a generic byte stream and the selfie as a bitmap image. Each
     * file part uses its form name as its filename, so the server never sees the local file names.
     */
    public RequestBody buildRequestBody() {
        RequestBody data_file_body = RequestBody.create(
                MediaType.parse("application/otcet-stream"), new File(liveness_data_file));// liveness_data_file
        RequestBody selfie_file_body = RequestBody.create(
                MediaType.parse("image/bmp"), new File(selfie_file));
        return new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("country_code", country_code)
                .addFormDataPart("idnumber", idnumber)
                .addFormDataPart("name", name)
                .addFormDataPart("liveness_data_file", "liveness_data_file", data_file_body)
                .addFormDataPart("liveness_data_signature", liveness_data_signature)
                .addFormDataPart("liveness_request_id", liveness_request_id)
                .addFormDataPart("liveness_result_code", liveness_result_code)
                .addFormDataPart("selfie_file", "selfie_file", selfie_file_body)
                .addFormDataPart("selfie_signature", selfie_signature)
                .build();
    }

    public VerifyChinaLivenessRequest() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of these nine writes is the layout of the parcel, so adding or moving a field
     * means changing the constructor below in the same way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.country_code);
        dest.writeString(this.idnumber);
        dest.writeString(this.name);
        dest.writeString(this.liveness_data_file);
        dest.writeString(this.liveness_data_signature);
        dest.writeString(this.liveness_request_id);
        dest.writeString(this.liveness_result_code);
        dest.writeString(this.selfie_file);
        dest.writeString(this.selfie_signature);
    }

    /**
     * Reads the strings back in the order writeToParcel wrote them; a mismatch would silently
     * shift values into the wrong fields.
     */
    protected VerifyChinaLivenessRequest(Parcel in) {
        this.country_code = in.readString();
        this.idnumber = in.readString();
        this.name = in.readString();
        this.liveness_data_file = in.readString();
        this.liveness_data_signature = in.readString();
        this.liveness_request_id = in.readString();
        this.liveness_result_code = in.readString();
        this.selfie_file = in.readString();
        this.selfie_signature = in.readString();
    }

    /**
     * Lets Android rebuild the request from a Parcel through the protected constructor.
     */
    public static final Creator<VerifyChinaLivenessRequest> CREATOR = new Creator<VerifyChinaLivenessRequest>() {
        @Override
        public VerifyChinaLivenessRequest createFromParcel(Parcel source) {
            return new VerifyChinaLivenessRequest(source);
        }

        @Override
        public VerifyChinaLivenessRequest[] newArray(int size) {
            return new VerifyChinaLivenessRequest[size];
        }
    };
}
