/*
 * Links a message id to three image Uris (thumbnail, local and remote) and round-trips them
 * through a Parcel.
 */
package com.jalnevik.coincola.bean.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ImageUriBean implements Parcelable {
    public long message_id;
    public Uri thumbUri;
    public Uri localUri;
    public Uri remoteUri;

    public static final Creator<ImageUriBean> CREATOR = new Creator<ImageUriBean>() {
        @Override
        public ImageUriBean createFromParcel(Parcel source) {
            return new ImageUriBean(source);
        }

        @Override
        public ImageUriBean[] newArray(int size) {
            return new ImageUriBean[size];
        }
    };

    public ImageUriBean() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The long id goes first, then the three Uris. The Parcel constructor reads in this same
        // order, so reordering either side would put values into the wrong fields.
        dest.writeLong(this.message_id);
        dest.writeParcelable(this.thumbUri, flags);
        dest.writeParcelable(this.localUri, flags);
        dest.writeParcelable(this.remoteUri, flags);
    }

    protected ImageUriBean(Parcel in) {
        this.message_id = in.readLong();
        // The Uri class loader is passed so that readParcelable can find the Uri creator when it
        // unmarshals the value.
        this.thumbUri = in.readParcelable(Uri.class.getClassLoader());
        this.localUri = in.readParcelable(Uri.class.getClassLoader());
        this.remoteUri = in.readParcelable(Uri.class.getClassLoader());
    }
}
