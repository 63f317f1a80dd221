/*
 * Describes a media file entry, marked by a type constant as photo, video or camera, along with
 * its size, duration, selection and bucket data. Two beans are equal when their fileUri values are
 * equal, and hashCode also uses only fileUri. So sets and lists find a bean by its Uri, whatever
 * its selection or other fields hold. The Parcel constructor, readFromParcel and writeToParcel
 * must all keep the same field order.
 */
package com.jalnevik.coincola.bean.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.Objects;

public class MaterialBean implements Parcelable {
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_CAMERA = 3;
    @Nullable
    public String name;
    public Uri fileUri;
    public long fileSize;
    public int fileType;
    public long duration;
    public boolean selected;
    public long bucketId;

    public long lastModifyTime;

    public static final Creator<MaterialBean> CREATOR = new Creator<MaterialBean>() {
        @Override
        public MaterialBean createFromParcel(Parcel source) {
            return new MaterialBean(source);
        }

        @Override
        public MaterialBean[] newArray(int size) {
            return new MaterialBean[size];
        }
    };

    public MaterialBean() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MaterialBean that = (MaterialBean) o;
        return Objects.equals(this.fileUri, that.fileUri);
    }

    public String formatDuration() {
        // Treats duration as milliseconds. For example, 125000 gives 125 seconds, which is 2
        // minutes and 5 seconds, shown as 02:05. Minutes are not folded into hours, so 3725000
        // shows as 62:05.
        long durationInSeconds = this.duration / 1000;
        long minutes = durationInSeconds / 60;
        long seconds = durationInSeconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }


    @Override
    public int hashCode() {
        return Objects.hash(this.fileUri);
    }


    /**
     * Fills an existing bean from a Parcel in the same order as writeToParcel and the Parcel
     * constructor, and overwrites every field.
     */
    public void readFromParcel(Parcel source) {
        this.name = source.readString();
        this.fileUri = source.readParcelable(Uri.class.getClassLoader());
        this.fileSize = source.readLong();
        this.fileType = source.readInt();
        this.duration = source.readLong();
        // selected is stored as one byte, and any nonzero value reads back as true.
        this.selected = source.readByte() != 0;
        this.bucketId = source.readLong();
        this.lastModifyTime = source.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeParcelable(this.fileUri, flags);
        dest.writeLong(this.fileSize);
        dest.writeInt(this.fileType);
        dest.writeLong(this.duration);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeLong(this.bucketId);
        dest.writeLong(this.lastModifyTime);
    }

    /**
     * Leaves fileSize, duration, bucketId and lastModifyTime at 0 and selected at false.
     */
    public MaterialBean(@Nullable String name, Uri fileUri, int fileType) {
        this.name = name;
        this.fileUri = fileUri;
        this.fileType = fileType;
    }

    protected MaterialBean(Parcel in) {
        this.name = in.readString();
        this.fileUri = in.readParcelable(Uri.class.getClassLoader());
        this.fileSize = in.readLong();
        this.fileType = in.readInt();
        this.duration = in.readLong();
        this.selected = in.readByte() != 0;
        this.bucketId = in.readLong();
        this.lastModifyTime = in.readLong();
    }
}
