/*
 * Basic identity of a chat participant (id, name, avatar and identity type) carried across Parcel
 * as four strings. The Parcel constructor reads them in the order writeToParcel writes them, so a
 * new field must be added at the same place in both.
 */
package com.jalnevik.coincola.bean.user;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatUserBean implements Parcelable {

    /**
     * "id": string,//用户id
     * "name": string, //用户名
     * "avatar": string, // 用户头像
     * "identity_type": string,// 用户身份 CUSTOMIZE=普通用户，NFT=nft用户，OFFICIAL=官方
     */

    public String id;
    public String name;
    public String avatar;
    public String identity_type;

    public ChatUserBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeString(this.identity_type);
    }

    protected ChatUserBean(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.avatar = in.readString();
        this.identity_type = in.readString();
    }

    /**
     * Rebuilds beans through the protected Parcel constructor. newArray only allocates an array of
     * the given size, with every slot null.
     */
    public static final Parcelable.Creator<ChatUserBean> CREATOR = new Parcelable.Creator<ChatUserBean>() {
        @Override
        public ChatUserBean createFromParcel(Parcel in) {
            return new ChatUserBean(in);
        }

        @Override
        public ChatUserBean[] newArray(int size) {
            return new ChatUserBean[size];
        }
    };
}
