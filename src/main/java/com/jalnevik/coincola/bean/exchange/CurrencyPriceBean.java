/*
 * Pairs a currency with a price string, both nullable. Both are parcelled as two strings in a
 * fixed order. TickerBean keeps one of these as its converted price.
 */
package com.jalnevik.coincola.bean.exchange;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

public class CurrencyPriceBean implements Parcelable {
    @Nullable
    public String currency;
    @Nullable
    public String price;

    public CurrencyPriceBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.currency);
        dest.writeString(this.price);
    }

    public CurrencyPriceBean(@Nullable String currency, @Nullable String price) {
        this.currency = currency;
        this.price = price;
    }

    /**
     * Reads currency and then price, the same order writeToParcel uses. Null strings survive the
     * round trip as null.
     */
    protected CurrencyPriceBean(Parcel in) {
        this.currency = in.readString();
        this.price = in.readString();
    }

    /**
     * Android rebuilds instances through the Parcel constructor.
     */
    public static final Creator<CurrencyPriceBean> CREATOR = new Creator<CurrencyPriceBean>() {
        @Override
        public CurrencyPriceBean createFromParcel(Parcel source) {
            return new CurrencyPriceBean(source);
        }

        @Override
        public CurrencyPriceBean[] newArray(int size) {
            return new CurrencyPriceBean[size];
        }
    };
}
