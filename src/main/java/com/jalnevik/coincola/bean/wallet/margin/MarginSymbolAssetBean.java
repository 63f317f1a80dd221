/*
 * Holds the margin balances for one trading pair as two MarginSubAssetBean sides, base and quote,
 * plus pair-level figures, and exposes them through IAsset keyed by symbol. A lock or unlock
 * request names a currency. The pair routes it to whichever side holds that currency, and that
 * side shifts the amount between its available and locked strings. The whole object, including the
 * nested sides, is passed as a Parcelable.
 */
package com.jalnevik.coincola.bean.wallet.margin;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalnevik.coincola.bean.wallet.LockItemBean;
import com.jalnevik.coincola.model.repository.wallet.IAsset;

public class MarginSymbolAssetBean implements IAsset {


    /**
     * symbol : ETH_USD
     * base : {"crypto_currency":"ETH","available":"3.97742844971975427081","locked":"0","borrowed":"0","lending_fee":"0"}
     * quote : {"crypto_currency":"USD","available":"7272.67725118691789","locked":"0","borrowed":"0","lending_fee":"0"}
     * liquidation_price : 0
     * margin_ratio : 0
     * status : OPEN
     * sequence_number : 2951638
     */

    public String symbol;
    public MarginSubAssetBean base;
    public MarginSubAssetBean quote;
    @Nullable
    public String liquidation_price;
    @Nullable
    public String margin_ratio;
    public String status;
    public int sequence_number;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    @JsonIgnore
    public String getKey() {
        return symbol;
    }

    @Nullable
    public MarginSubAssetBean getMarginSubAsset(@Nullable String id) {
        if (TextUtils.equals(base.cryptoCurrency, id))
            return base;
        else if (TextUtils.equals(quote.cryptoCurrency, id))
            return quote;
        return null;
    }

    public MarginSymbolAssetBean() {
    }

    @Override
    public void lock(LockItemBean lockItem) {
        if (TextUtils.equals(lockItem.crypto_currency, base.cryptoCurrency))
            base.lock(lockItem.lock);
        else if (TextUtils.equals(lockItem.crypto_currency, quote.cryptoCurrency))
            quote.lock(lockItem.lock);
    }

    @Override
    public void unlocked(LockItemBean lockItem) {
        if (TextUtils.equals(lockItem.crypto_currency, base.cryptoCurrency))
            base.unlocked(lockItem.lock);
        else if (TextUtils.equals(lockItem.crypto_currency, quote.cryptoCurrency))
            quote.unlocked(lockItem.lock);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.symbol);
        // writeParcelable records each nested side's class so that readParcelable can rebuild it;
        // a null side is written as null.
        dest.writeParcelable(this.base, flags);
        dest.writeParcelable(this.quote, flags);
        dest.writeString(this.liquidation_price);
        dest.writeString(this.margin_ratio);
        dest.writeString(this.status);
        dest.writeInt(this.sequence_number);
    }

    protected MarginSymbolAssetBean(Parcel in) {
        this.symbol = in.readString();
        // Reads follow the write order: symbol, base, quote, then the three strings and the int.
        // The class loader lets the nested MarginSubAssetBean be found.
        this.base = in.readParcelable(MarginSubAssetBean.class.getClassLoader());
        this.quote = in.readParcelable(MarginSubAssetBean.class.getClassLoader());
        this.liquidation_price = in.readString();
        this.margin_ratio = in.readString();
        this.status = in.readString();
        this.sequence_number = in.readInt();
    }

    public static final Parcelable.Creator<MarginSymbolAssetBean> CREATOR = new Parcelable.Creator<MarginSymbolAssetBean>() {
        @Override
        public MarginSymbolAssetBean createFromParcel(Parcel source) {
            return new MarginSymbolAssetBean(source);
        }

        @Override
        public MarginSymbolAssetBean[] newArray(int size) {
            return new MarginSymbolAssetBean[size];
        }
    };
}
