/*
 * Tracks one currency's side of a margin pair as decimal strings and moves amounts between
 * available and locked using BigDecimal arithmetic. lock and unlocked mirror each other. Each
 * first checks that the source bucket covers the amount, then subtracts it there and adds it to
 * the other bucket, writing both back with toPlainString so no exponent notation appears. If the
 * check fails, nothing changes and only a warning is logged.
 */
package com.jalnevik.coincola.bean.wallet.margin;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalnevik.coincola.lib.utils.logger.Logger;

import java.math.BigDecimal;

public class MarginSubAssetBean implements Parcelable {


    /**
     * crypto_currency : USD
     * available : 7272.67725118691789
     * locked : 0
     * borrowed : 0
     * lending_fee : 0
     */

    @JsonProperty("crypto_currency")
    public String cryptoCurrency;
    public String available;
    public String locked;
    public String borrowed;
    public String lending_fee;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Moves qty from available to locked. Example: with available 10 and locked 0, lock(3) gives
     * available "7" and locked "3", while lock(11) leaves both unchanged. Both strings must parse
     * as numbers, or new BigDecimal throws.
     */
    public void lock(BigDecimal qty) {
        BigDecimal decimal = new BigDecimal(available);
        // compareTo compares numeric value and ignores scale, so "3.0" covers a qty of 3, and
        // locking the full amount leaves available at zero.
        if (decimal.compareTo(qty) >= 0) {
            BigDecimal ad = decimal.subtract(qty);
            BigDecimal bd = new BigDecimal(locked).add(qty);
            available = ad.toPlainString();
            locked = bd.toPlainString();
        } else {
            Logger.w("cc-wallet",
                    "Lock error:" + qty.toPlainString(), "must be less than " + available);
        }
    }

    /**
     * Reverse of lock. With locked 3 and available 7, unlocked(3) gives locked "0" and available
     * "10"; an amount larger than locked only logs a warning.
     */
    public void unlocked(BigDecimal qty) {
        BigDecimal decimal = new BigDecimal(locked);
        if (decimal.compareTo(qty) >= 0) {
            BigDecimal ad = decimal.subtract(qty);
            BigDecimal bd = new BigDecimal(available).add(qty);
            available = bd.toPlainString();
            locked = ad.toPlainString();
        } else {
            Logger.w("cc-wallet",
                    "Unlocked error :" + qty.toPlainString() + ", must be less than " + locked);
        }
    }

    public MarginSubAssetBean() {
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these five strings back in this same order.
        dest.writeString(this.cryptoCurrency);
        dest.writeString(this.available);
        dest.writeString(this.locked);
        dest.writeString(this.borrowed);
        dest.writeString(this.lending_fee);
    }

    protected MarginSubAssetBean(Parcel in) {
        this.cryptoCurrency = in.readString();
        this.available = in.readString();
        this.locked = in.readString();
        this.borrowed = in.readString();
        this.lending_fee = in.readString();
    }

    public static final Parcelable.Creator<MarginSubAssetBean> CREATOR = new Parcelable.Creator<MarginSubAssetBean>() {
        @Override
        public MarginSubAssetBean createFromParcel(Parcel source) {
            return new MarginSubAssetBean(source);
        }

        @Override
        public MarginSubAssetBean[] newArray(int size) {
            return new MarginSubAssetBean[size];
        }
    };
}
