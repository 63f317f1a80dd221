/*
 * Holds how much of one crypto currency can be repaid for a symbol: the borrowed amount, the
 * interest, the repayable amount and the amount that should be repaid. Every value is kept as a
 * string and is not parsed here. The object travels between Android components as a Parcelable.
 */
package com.jalnevik.coincola.bean.wallet.margin;

import android.os.Parcel;
import android.os.Parcelable;

//查询杠杆账户, 可以偿还的加密币数量
public class RepayDetailBean implements Parcelable {

    /**
     * borrowed : 1
     * crypto_currency : BTC
     * interest : 0.0001
     * repayable : 1
     * should_repaid : 1.0001
     * symbol : REP_BTC
     */

    public String borrowed;
    public String crypto_currency;
    public String interest;
    public String repayable;
    public String should_repaid;
    public String symbol;

    public RepayDetailBean() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order symbol, crypto_currency, borrowed, interest, repayable,
        // should_repaid, which is not the declaration order. The Parcel constructor relies on this
        // exact sequence, so changes must be made in both places.
        dest.writeString(this.symbol);
        dest.writeString(this.crypto_currency);
        dest.writeString(this.borrowed);
        dest.writeString(this.interest);
        dest.writeString(this.repayable);
        dest.writeString(this.should_repaid);
    }

    /**
     * Reads the six strings in the same order writeToParcel wrote them. Any mismatch shifts values
     * into the wrong fields without an error.
     */
    protected RepayDetailBean(Parcel in) {
        this.symbol = in.readString();
        this.crypto_currency = in.readString();
        this.borrowed = in.readString();
        this.interest = in.readString();
        this.repayable = in.readString();
        this.should_repaid = in.readString();
    }

    /**
     * Android's unmarshalling entry point; it delegates to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<RepayDetailBean> CREATOR = new Parcelable.Creator<RepayDetailBean>() {
        @Override
        public RepayDetailBean createFromParcel(Parcel source) {
            return new RepayDetailBean(source);
        }

        @Override
        public RepayDetailBean[] newArray(int size) {
            return new RepayDetailBean[size];
        }
    };
}
