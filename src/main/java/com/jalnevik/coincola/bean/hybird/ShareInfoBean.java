/*
 * Carries a web page's share request as five nullable strings through a Parcel. writeToParcel
 * writes the fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads
 * them back in that same order.
 */
package com.jalnevik.coincola.bean.hybird;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a web page asks its share menu to share (the JS bridge's setShareMenuInfo); it travels to
 * WebActivity in the "broadcast_js_bridge_share_info" broadcast.
 */
public class ShareInfoBean implements Parcelable {
    public String title;
    public String campaign;
    public String url;
    public String description;
    public String imageUrl;

    public static final Creator<ShareInfoBean> CREATOR = new Creator<ShareInfoBean>() {
        @Override
        public ShareInfoBean createFromParcel(Parcel source) {
            return new ShareInfoBean(source);
        }

        @Override
        public ShareInfoBean[] newArray(int size) {
            return new ShareInfoBean[size];
        }
    };

    /**
     * Leaves every field null for the caller to fill.
     */
    public ShareInfoBean() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.campaign);
        dest.writeString(this.url);
        dest.writeString(this.description);
        dest.writeString(this.imageUrl);
    }

    /**
     * The reads must keep writeToParcel's order. Swapping two of them would, for example, put the
     * url into campaign.
     */
    protected ShareInfoBean(Parcel in) {
        this.title = in.readString();
        this.campaign = in.readString();
        this.url = in.readString();
        this.description = in.readString();
        this.imageUrl = in.readString();
    }
}
