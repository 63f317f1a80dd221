/*
 * Carries a version upgrade notice (forced flag, download url, hash and localized text) and can be
 * passed through a Parcel. writeToParcel and the Parcel constructor must write and read the same
 * fields in the same order, because Parcel data carries no field names.
 */
package com.jalnevik.coincola.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class VersionUpgradeBean implements Parcelable {
    public boolean forced;
    public String version;
    public String url;
    public String hash;
    public String language;//语种
    public String title;//标题
    public String message;//描述
    public String button_message;

    public static final Creator<VersionUpgradeBean> CREATOR = new Creator<VersionUpgradeBean>() {
        @Override
        public VersionUpgradeBean createFromParcel(Parcel source) {
            return new VersionUpgradeBean(source);
        }

        @Override
        public VersionUpgradeBean[] newArray(int size) {
            return new VersionUpgradeBean[size];
        }
    };

    public VersionUpgradeBean() { }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stores forced as a single byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte(this.forced ? (byte) 1 : (byte) 0);
        dest.writeString(this.version);
        dest.writeString(this.url);
        dest.writeString(this.hash);
        dest.writeString(this.language);
        dest.writeString(this.title);
        dest.writeString(this.message);
        dest.writeString(this.button_message);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, so a new field must be added
     * at the same position in both methods.
     */
    protected VersionUpgradeBean(Parcel in) {
        this.forced = in.readByte() != 0;
        this.version = in.readString();
        this.url = in.readString();
        this.hash = in.readString();
        this.language = in.readString();
        this.title = in.readString();
        this.message = in.readString();
        this.button_message = in.readString();
    }
}
