/*
 * Holds one live news item mapped from JSON, plus two UI-only fields Jackson skips, and is
 * Parcelable so it can pass between Android components. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order, and CREATOR rebuilds items through that
 * constructor.
 */
package com.jalnevik.coincola.bean.news;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 实时新闻
 */
public class LiveNewsBean implements Parcelable {

    public int id;//ID
    public String title;//文章标题
    @Nullable
    public String url;//文章跳转网址
    public String content;//文章内容
    public String source;//文章来源
    public long created;//文章创建时间


    // 非body参数
    @JsonIgnore
    public String groupName; //日期分组名字
    @JsonIgnore
    public boolean isExpanded;   //true 展开   false 折叠


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, with url after created and then groupName and isExpanded, must match
        // the Parcel constructor exactly, or fields are read back shifted.
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.source);
        dest.writeLong(this.created);
        dest.writeString(this.url);
        dest.writeString(this.groupName);
        // Stored as one byte, 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte(this.isExpanded ? (byte) 1 : (byte) 0);
    }

    public LiveNewsBean() {
    }

    protected LiveNewsBean(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.content = in.readString();
        this.source = in.readString();
        this.created = in.readLong();
        this.url = in.readString();
        this.groupName = in.readString();
        this.isExpanded = in.readByte() != 0;
    }

    /**
     * Android requires this static CREATOR to rebuild items and arrays from a Parcel.
     */
    public static final Creator<LiveNewsBean> CREATOR = new Creator<LiveNewsBean>() {
        @Override
        public LiveNewsBean createFromParcel(Parcel source) {
            return new LiveNewsBean(source);
        }

        @Override
        public LiveNewsBean[] newArray(int size) {
            return new LiveNewsBean[size];
        }
    };
}
