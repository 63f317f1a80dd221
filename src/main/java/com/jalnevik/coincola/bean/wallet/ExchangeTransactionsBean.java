/*
 * Extends TransactionsBean with a fee currency and an id, parcelled after the parent's data.
 * writeToParcel calls the parent first and the Parcel constructor calls super(in) first, so both
 * sides handle the parent's fields before these two.
 */
package com.jalnevik.coincola.bean.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public class ExchangeTransactionsBean extends TransactionsBean{
    private String fee_currency;
    private String id;

    public ExchangeTransactionsBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFeeCurrency() {
        return fee_currency;
    }

    public String getId() {
        return id;
    }

    public void setFeeCurrency(String fee_currency) {
        this.fee_currency = fee_currency;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must run before the two extra strings are written; the constructor reads in this same
        // order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.fee_currency);
        dest.writeString(this.id);
    }

    protected ExchangeTransactionsBean(Parcel in) {
        super(in);
        // Only reached after super(in) has consumed the parent's data from the Parcel.
        this.fee_currency = in.readString();
        this.id = in.readString();
    }

    public static final Creator<ExchangeTransactionsBean> CREATOR = new Creator<ExchangeTransactionsBean>() {
        @Override
        public ExchangeTransactionsBean createFromParcel(Parcel source) {
            return new ExchangeTransactionsBean(source);
        }

        @Override
        public ExchangeTransactionsBean[] newArray(int size) {
            return new ExchangeTransactionsBean[size];
        }
    };
}
