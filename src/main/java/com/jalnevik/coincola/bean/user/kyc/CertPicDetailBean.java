/*
 * Holds one identity document entry: its number plus optional front and back picture Uris. Jackson
 * reads and writes the Uris through the named Uri serializer classes, and Android passes the entry
 * between components as a Parcel. writeToParcel, readFromParcel and the Parcel constructor all use
 * the same field order, and CREATOR rebuilds instances through that constructor.
 */
package com.jalnevik.coincola.bean.user.kyc;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class CertPicDetailBean implements Parcelable {

    public String cert_number;

    @Nullable
    @JsonSerialize(using = UriJsonSerializer.class)
    @JsonDeserialize(using = UriJsonDeserializer.class)
    public Uri card_pic_front_path;

    @Nullable
    @JsonSerialize(using = UriJsonSerializer.class)
    @JsonDeserialize(using = UriJsonDeserializer.class)
    public Uri card_pic_back_path;

    public CertPicDetailBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Refills an existing instance. Reads must stay in the order writeToParcel wrote them
     * (cert_number, front, back), or values land in the wrong fields.
     */
    public void readFromParcel(Parcel source) {
        this.cert_number = source.readString();
        this.card_pic_front_path = source.readParcelable(Uri.class.getClassLoader());
        this.card_pic_back_path = source.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cert_number);
        // A null Uri is written as a null marker, so readParcelable gives back null for a missing
        // picture.
        dest.writeParcelable(this.card_pic_front_path, flags);
        dest.writeParcelable(this.card_pic_back_path, flags);
    }

    protected CertPicDetailBean(Parcel in) {
        this.cert_number = in.readString();
        this.card_pic_front_path = in.readParcelable(Uri.class.getClassLoader());
        this.card_pic_back_path = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<CertPicDetailBean> CREATOR = new Parcelable.Creator<CertPicDetailBean>() {
        @Override
        public CertPicDetailBean createFromParcel(Parcel source) {
            return new CertPicDetailBean(source);
        }

        @Override
        public CertPicDetailBean[] newArray(int size) {
            return new CertPicDetailBean[size];
        }
    };
}
