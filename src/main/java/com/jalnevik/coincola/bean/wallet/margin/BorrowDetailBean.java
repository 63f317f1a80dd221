/*
 * Holds how much of one crypto currency may be borrowed for a trading symbol: the borrowed amount,
 * the allowed minimum and maximum, and a rate. Every value is kept as a string and is not parsed
 * here. The object travels between Android components as a Parcelable.
 */
package com.jalnevik.coincola.bean.wallet.margin;

import android.os.Parcel;
import android.os.Parcelable;

// 查询杠杆账户, 可以借贷的加密币数量
public class BorrowDetailBean implements Parcelable {


    /**
     * borrowed :0
     * crypto_currency : ETH
     * max_quantity : 3582
     * min_quantity : 0.1
     * rate : 0.1234
     * symbol : ETH_USD
     */

    public String borrowed;
    public String crypto_currency;
    public String max_quantity;
    public String min_quantity;
    public String rate;
    public String symbol;

    public BorrowDetailBean() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order symbol, crypto_currency, max_quantity, min_quantity,
        // borrowed, rate, which is not the order they are declared in. The Parcel constructor
        // reads them back by position, so any reordering or any new field must change both methods
        // together.
        dest.writeString(this.symbol);
        dest.writeString(this.crypto_currency);
        dest.writeString(this.max_quantity);
        dest.writeString(this.min_quantity);
        dest.writeString(this.borrowed);
        dest.writeString(this.rate);
    }

    /**
     * Rebuilds an instance by reading the six strings in exactly the order writeToParcel wrote
     * them. A mismatch does not fail; it silently puts values into the wrong fields.
     */
    protected BorrowDetailBean(Parcel in) {
        this.symbol = in.readString();
        this.crypto_currency = in.readString();
        this.max_quantity = in.readString();
        this.min_quantity = in.readString();
        this.borrowed = in.readString();
        this.rate = in.readString();
    }

    /**
     * Android's unmarshalling entry point; createFromParcel delegates to the protected Parcel
     * constructor above.
     */
    public static final Parcelable.Creator<BorrowDetailBean> CREATOR = new Parcelable.Creator<BorrowDetailBean>() {
        @Override
        public BorrowDetailBean createFromParcel(Parcel source) {
            return new BorrowDetailBean(source);
        }

        @Override
        public BorrowDetailBean[] newArray(int size) {
            return new BorrowDetailBean[size];
        }
    };
}
