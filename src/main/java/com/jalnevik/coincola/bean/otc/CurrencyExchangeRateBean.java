/*
 * Holds an exchange rate between a quote currency and a base currency, filled from JSON by Jackson
 * and passed between Android components as a Parcelable. Both readFromParcel and the Parcel
 * constructor read the fields in the order writeToParcel writes them: rate, quote, base.
 */
package com.jalnevik.coincola.bean.otc;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

public class CurrencyExchangeRateBean implements Parcelable {
    @Nullable
    public BigDecimal exchange_rate;
    public String quote_currency;
    /**
     * Jackson skips this field in both directions, so JSON neither fills nor emits it, but it is
     * still written to and read from a Parcel.
     */
    @JsonIgnore
    public String base_currency;

    public CurrencyExchangeRateBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel source) {
        this.exchange_rate = (BigDecimal) source.readSerializable();
        this.quote_currency = source.readString();
        this.base_currency = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The BigDecimal goes through Java serialization; a null rate is written as null and read
        // back as null, which matches its @Nullable mark.
        dest.writeSerializable(this.exchange_rate);
        dest.writeString(this.quote_currency);
        dest.writeString(this.base_currency);
    }

    protected CurrencyExchangeRateBean(Parcel in) {
        this.exchange_rate = (BigDecimal) in.readSerializable();
        this.quote_currency = in.readString();
        this.base_currency = in.readString();
    }

    public static final Creator<CurrencyExchangeRateBean> CREATOR = new Creator<CurrencyExchangeRateBean>() {
        @Override
        public CurrencyExchangeRateBean createFromParcel(Parcel source) {
            return new CurrencyExchangeRateBean(source);
        }

        @Override
        public CurrencyExchangeRateBean[] newArray(int size) {
            return new CurrencyExchangeRateBean[size];
        }
    };
}
