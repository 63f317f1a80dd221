/*
 * Describes a document verification upload whose two pictures are stored as URIs rather than file
 * paths. buildRequestBody collects the front and back URIs and compresses them on the I/O
 * scheduler. Only then does it build the multipart form from the resulting files together with the
 * text fields. The picture details are parcelled as a nested Parcelable, so the request can be
 * handed between screens before it is sent.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

import android.net.Uri;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalnevik.coincola.bean.user.kyc.CertPicDetailBean;
import com.jalnevik.coincola.utils.ListPartitioner;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Document upload with front and back images taken from cert_pic_detail. Unlike the other
 * requests, the body is produced through a Single chain rather than returned directly.
 */
public class VerifyForeignDocumentRequest implements Parcelable {
    public String country_code;
    public String cert_type; // 证件的类型
    public String full_name;
    public String kycChannel;

    /**
     * Supplies the front and back picture URIs and the certificate number that is sent as
     * id_number.
     */
    public CertPicDetailBean cert_pic_detail;

    public Single<RequestBody> buildRequestBody(Context context) {
        // Front is added first and back second; the later get(0) and get(1) calls depend on this
        // order surviving compression.
        List<Uri> uriList = new ArrayList<>();
        uriList.add(cert_pic_detail.card_pic_front_path);
        uriList.add(cert_pic_detail.card_pic_back_path);
        // Nothing runs until the Single is subscribed, and subscribeOn moves the compression and
        // body building off the subscriber's thread.
        return Single.just(uriList)
                .subscribeOn(Schedulers.io())
                .map((uris) -> ListPartitioner.INSTANCE.compressImages(uris, 200))
                .map(fileList -> {
                    // Assumes at least two files come back; a shorter list throws from get(1)
                    // inside map and reaches the subscriber as an error.
                    RequestBody frontFileBody = RequestBody.create(
                            MediaType.parse("image/jpeg"), fileList.get(0));
                    RequestBody backFileBody = RequestBody.create(
                            MediaType.parse("image/jpeg"), fileList.get(1));
                    return new MultipartBody.Builder()
                            .setType(MediaType.parse("multipart/form-data"))// 以表单形式进行提交
                            .addFormDataPart("country_code", country_code)
                            .addFormDataPart("type", cert_type)
                            .addFormDataPart("full_name", full_name)
                            .addFormDataPart("id_number", cert_pic_detail.cert_number)
                            .addFormDataPart("kyc_channel", kycChannel)
                            .addFormDataPart("front", fileList.get(0).getName(), frontFileBody)
                            .addFormDataPart("back", fileList.get(1).getName(), backFileBody)
                            .build();
                });
    }

    public VerifyForeignDocumentRequest() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.country_code);
        dest.writeString(this.cert_type);
        dest.writeString(this.full_name);
        dest.writeString(this.kycChannel);
        // The nested bean is written as a Parcelable, and the constructor below reads it with the
        // bean's class loader so that it can be recreated.
        dest.writeParcelable(this.cert_pic_detail, flags);
    }

    protected VerifyForeignDocumentRequest(Parcel in) {
        this.country_code = in.readString();
        this.cert_type = in.readString();
        this.full_name = in.readString();
        this.kycChannel = in.readString();
        this.cert_pic_detail = in.readParcelable(CertPicDetailBean.class.getClassLoader());
    }

    public static final Creator<VerifyForeignDocumentRequest> CREATOR = new Creator<VerifyForeignDocumentRequest>() {
        @Override
        public VerifyForeignDocumentRequest createFromParcel(Parcel source) {
            return new VerifyForeignDocumentRequest(source);
        }

        @Override
        public VerifyForeignDocumentRequest[] newArray(int size) {
            return new VerifyForeignDocumentRequest[size];
        }
    };
}
