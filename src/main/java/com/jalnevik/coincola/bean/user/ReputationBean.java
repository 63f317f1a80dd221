/*
 * Trading reputation summary: mostly preformatted display strings plus an optional first trade
 * time. It is carried across Parcel, and the six fields are written and read in one fixed order.
 */
package com.jalnevik.coincola.bean.user;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

public class ReputationBean implements Parcelable {

    /**
     * feedback_score : 0%
     * trade_count : 0 Transaction
     * trusted_count : 0% Trusted Traders
     * trade_volume_text : 1.2Bn
     * good_feedback_count : 0
     */
    public String feedback_score;
    public String trade_count;
    public String trusted_count;
    /**
     * This is a nullable boxed Long, so it goes through writeValue and readValue, which record the
     * value's type and let null survive the round trip. writeLong could not carry null.
     */
    public @Nullable Long first_trade_time;
    public String trade_volume_text;
    public String good_feedback_count;

    public ReputationBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.feedback_score);
        dest.writeString(this.trade_count);
        dest.writeString(this.trusted_count);
        dest.writeValue(this.first_trade_time);
        dest.writeString(this.trade_volume_text);
        dest.writeString(this.good_feedback_count);
    }

    protected ReputationBean(Parcel in) {
        this.feedback_score = in.readString();
        this.trade_count = in.readString();
        this.trusted_count = in.readString();
        // readValue restores a boxed Long here. The cast fails only if this slot holds another
        // type, as happens when the field order differs from writeToParcel.
        this.first_trade_time = (Long) in.readValue(Long.class.getClassLoader());
        this.trade_volume_text = in.readString();
        this.good_feedback_count = in.readString();
    }

    public static final Parcelable.Creator<ReputationBean> CREATOR = new Parcelable.Creator<ReputationBean>() {
        @Override
        public ReputationBean createFromParcel(Parcel source) {
            return new ReputationBean(source);
        }

        @Override
        public ReputationBean[] newArray(int size) {
            return new ReputationBean[size];
        }
    };
}
