/*
 * Address book entry: currency code, blockchain address, a tag sent as address_tag in JSON, and a
 * remark. Identity rests on address and tag only, and the entry can be parcelled.
 */
package com.jalnevik.coincola.bean.wallet;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AddressBookBean implements Parcelable {
    /**
     * Starts as NONE; a Parcel read replaces it, even with null.
     */
    public String token_type = "NONE";//币种缩写
    public String address;//区块链地址
    @JsonProperty("address_tag")
    public String tag;//区块链标签
    public String remark;//备注

    public AddressBookBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AddressBookBean)) return false;

        AddressBookBean bookBean = (AddressBookBean) obj;
        return TextUtils.equals(this.address, bookBean.address)
                && TextUtils.equals(this.tag, bookBean.tag);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal entries share a hash; for example,
        // both fields null gives 0.
        int result = address != null ? address.hashCode() : 0;
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.token_type);
        dest.writeString(this.address);
        dest.writeString(this.tag);
        dest.writeString(this.remark);
    }

    protected AddressBookBean(Parcel in) {
        this.token_type = in.readString();
        this.address = in.readString();
        this.tag = in.readString();
        this.remark = in.readString();
    }

    public static final Parcelable.Creator<AddressBookBean> CREATOR = new Parcelable.Creator<AddressBookBean>() {
        @Override
        public AddressBookBean createFromParcel(Parcel source) {
            return new AddressBookBean(source);
        }

        @Override
        public AddressBookBean[] newArray(int size) {
            return new AddressBookBean[size];
        }
    };
}
