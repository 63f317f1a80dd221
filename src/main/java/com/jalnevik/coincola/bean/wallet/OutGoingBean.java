/*
 * Outgoing transfer record mapped from JSON, with tag read from address_tag, and parcelable for
 * passing between Android components. writeToParcel, the Parcel constructor and readFromParcel
 * share one field order that differs from declaration order: created, id, address, fee, quantity,
 * txid, status, token_type, tag.
 */
package com.jalnevik.coincola.bean.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

public class OutGoingBean implements Parcelable {
    /**
     * Starts as NONE, but Parcel reads overwrite it with whatever was written, null included.
     */
    public String token_type = "NONE";//币种缩写
    public long created;
    public String id;
    public String address;
    public BigDecimal quantity;//数量
    public BigDecimal fee;
    public String txid;
    @JsonProperty("address_tag")
    @Nullable
    public String tag;
    public String status;

    public OutGoingBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Refills an existing instance from a Parcel. Keep its reads in step with writeToParcel and
     * the constructor, or fee and quantity, both BigDecimal, could swap silently.
     */
    public void readFromParcel(Parcel source) {
        this.created = source.readLong();
        this.id = source.readString();
        this.address = source.readString();
        this.fee = (BigDecimal) source.readSerializable();
        this.quantity = (BigDecimal) source.readSerializable();
        this.txid = source.readString();
        this.status = source.readString();
        this.token_type = source.readString();
        this.tag = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.created);
        dest.writeString(this.id);
        dest.writeString(this.address);
        // BigDecimal values are written as Serializable and cast back on read, and null stays
        // null.
        dest.writeSerializable(this.fee);
        dest.writeSerializable(this.quantity);
        dest.writeString(this.txid);
        dest.writeString(this.status);
        dest.writeString(this.token_type);
        dest.writeString(this.tag);
    }

    protected OutGoingBean(Parcel in) {
        this.created = in.readLong();
        this.id = in.readString();
        this.address = in.readString();
        this.fee = (BigDecimal) in.readSerializable();
        this.quantity = (BigDecimal) in.readSerializable();
        this.txid = in.readString();
        this.status = in.readString();
        this.token_type = in.readString();
        this.tag = in.readString();
    }

    public static final Parcelable.Creator<OutGoingBean> CREATOR = new Parcelable.Creator<OutGoingBean>() {
        @Override
        public OutGoingBean createFromParcel(Parcel source) {
            return new OutGoingBean(source);
        }

        @Override
        public OutGoingBean[] newArray(int size) {
            return new OutGoingBean[size];
        }
    };
}
