/*
 * Describes one popup image: its begin and end times, on/off flag, screen position, priority, and
 * the MD5 that names its cached file. getKey and getImageFile are derived from fields and marked
 * @JsonIgnore, so Jackson does not treat them as properties. writeToParcel and the Parcel
 * constructor must keep the same field order, including the client-only type field.
 */
package com.jalnevik.coincola.bean.pops;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalnevik.coincola.lib.utils.PathManager;

import java.io.File;

public class PopImageBean implements Parcelable {
    public static final Creator<PopImageBean> CREATOR = new Creator<PopImageBean>() {
        @Override
        public PopImageBean createFromParcel(Parcel source) {
            return new PopImageBean(source);
        }

        @Override
        public PopImageBean[] newArray(int size) {
            return new PopImageBean[size];
        }
    };

    @JsonIgnore
    public String getKey() {
        // Example: position HOMEPAGE and id 12 give pop_HOMEPAGE_12. A null field appears as the
        // text null.
        return "pop_" + position + "_" + id;
    }

    @JsonIgnore
    public File getImageFile() {
        // The file is named by the MD5 inside the popups folder. A null imageMd5 makes the File
        // constructor throw NullPointerException.
        return new File(PathManager.getPopupsImageFolder(), imageMd5);
    }

    public String id;
    public String eventName;
    public long begin;
    public long end;
    public boolean enable;
    public String image;
    public String uriScheme;
    public String toggleCondition;
    public String position;
    public String imageMd5;
    public int priority;
    //客户端额外增加的字段
    public String type = PopupBusinessType.NONE;

    public PopImageBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.eventName);
        dest.writeLong(this.begin);
        dest.writeLong(this.end);
        // The boolean is written as one byte; the reader treats any non-zero byte as true.
        dest.writeByte(this.enable ? (byte) 1 : (byte) 0);
        dest.writeString(this.image);
        dest.writeString(this.uriScheme);
        dest.writeString(this.toggleCondition);
        dest.writeString(this.position);
        dest.writeString(this.imageMd5);
        dest.writeInt(this.priority);
        dest.writeString(this.type);
    }

    protected PopImageBean(Parcel in) {
        this.id = in.readString();
        this.eventName = in.readString();
        this.begin = in.readLong();
        this.end = in.readLong();
        this.enable = in.readByte() != 0;
        this.image = in.readString();
        this.uriScheme = in.readString();
        this.toggleCondition = in.readString();
        this.position = in.readString();
        this.imageMd5 = in.readString();
        this.priority = in.readInt();
        this.type = in.readString();
    }
}
