/*
 * Holds an identity-review submission, three image URIs plus email and action type, and can pass
 * between Android components as a Parcelable. On a worker thread, buildRequestBody compresses the
 * three images and sends them with the text fields as one multipart/form-data body.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.WorkerThread;

import com.jalnevik.coincola.utils.ListPartitioner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class MainlandReviewRequest implements Parcelable {

    public MainlandReviewRequest() {
    }

    public Uri front;
    public Uri back;
    public String email;
    public Uri holdCert;
    public String actionType;

    @WorkerThread
    public RequestBody buildRequestBody(Context context) {
        final List<Uri> uriList = new ArrayList<>();
        uriList.add(front);
        uriList.add(back);
        uriList.add(holdCert);
        // The indexes below rely on the order front, back, holdCert: the compressed files are
        // taken back as 0, 1 and 2, so the returned list must keep input order and hold three
        // files.
        final List<File> files = ListPartitioner.INSTANCE.compressImages(uriList, 200);
        final File frontFile = files.get(0);
        final RequestBody frontFileRequestBody = RequestBody.create(MediaType.parse("image/jpeg"), frontFile);
        final File backFile = files.get(1);
        final RequestBody backFileRequestBody = RequestBody.create(MediaType.parse("image/jpeg"), backFile);
        final File holdCertFile = files.get(2);
        final RequestBody holdCertFileRequestBody = RequestBody.create(MediaType.parse("image/jpeg"), holdCertFile);
        // Each image part is named after its compressed file, not after the original URI.
        return new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("action_type", actionType)
                .addFormDataPart("email", email)
                .addFormDataPart("front", frontFile.getName(), frontFileRequestBody)
                .addFormDataPart("back", backFile.getName(), backFileRequestBody)
                .addFormDataPart("hold_cert", holdCertFile.getName(), holdCertFileRequestBody)
                .build();
    }

    public static final Creator<MainlandReviewRequest> CREATOR = new Creator<MainlandReviewRequest>() {
        @Override
        public MainlandReviewRequest createFromParcel(Parcel source) {
            return new MainlandReviewRequest(source);
        }

        @Override
        public MainlandReviewRequest[] newArray(int size) {
            return new MainlandReviewRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Refills an existing instance from a parcel, with the same steps as the Parcel constructor
     * below.
     */
    public void readFromParcel(Parcel source) {
        actionType = source.readString();
        email = source.readString();
        // Reads must follow writeToParcel's order exactly, actionType, email, back, front,
        // holdCert; swapping back and front here would swap the two images. A null Uri written
        // with writeParcelable reads back as null.
        back = source.readParcelable(Uri.class.getClassLoader());
        front = source.readParcelable(Uri.class.getClassLoader());
        holdCert = source.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(actionType);
        dest.writeString(email);
        dest.writeParcelable(back, flags);
        dest.writeParcelable(front, flags);
        dest.writeParcelable(holdCert, flags);
    }

    protected MainlandReviewRequest(Parcel in) {
        actionType = in.readString();
        email = in.readString();
        back = in.readParcelable(Uri.class.getClassLoader());
        front = in.readParcelable(Uri.class.getClassLoader());
        holdCert = in.readParcelable(Uri.class.getClassLoader());
    }
}
