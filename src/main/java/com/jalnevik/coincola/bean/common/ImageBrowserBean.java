/*
 * Holds a pair of image Uris, an optional thumbnail and an origin, and writes them to and reads
 * them from a Parcel.
 */
package com.jalnevik.coincola.bean.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

public class ImageBrowserBean implements Parcelable {
    @Nullable public Uri thumbUri;
    public Uri originUri;

    public static final Creator<ImageBrowserBean> CREATOR = new Creator<ImageBrowserBean>() {
        @Override
        public ImageBrowserBean createFromParcel(Parcel source) {
            return new ImageBrowserBean(source);
        }

        @Override
        public ImageBrowserBean[] newArray(int size) {
            return new ImageBrowserBean[size];
        }
    };

    public ImageBrowserBean() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing thumbUri first and originUri second must match the read order in the Parcel
        // constructor. A null thumbUri is written as null and read back as null.
        dest.writeParcelable(this.thumbUri, flags);
        dest.writeParcelable(this.originUri, flags);
    }

    protected ImageBrowserBean(Parcel in) {
        this.thumbUri = in.readParcelable(Uri.class.getClassLoader());
        this.originUri = in.readParcelable(Uri.class.getClassLoader());
    }
}
