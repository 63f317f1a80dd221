/*
 * Extends TransactionsBean with margin-specific fields and chains parceling to the parent. The
 * parent's data comes first in the Parcel, followed by these five strings.
 */
package com.jalnevik.coincola.bean.wallet.margin;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalnevik.coincola.bean.wallet.TransactionsBean;

public class MarginTransactionsBean extends TransactionsBean {

    public String balance;
    public String change_quantity;
    public String id;
    public String sub_type;
    public String symbol;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // super must write first, because the Parcel constructor calls super(in) before reading
        // the subclass fields. Swapping the order on either side misaligns every value.
        super.writeToParcel(dest, flags);
        dest.writeString(this.balance);
        dest.writeString(this.change_quantity);
        dest.writeString(this.id);
        dest.writeString(this.sub_type);
        dest.writeString(this.symbol);
    }

    public MarginTransactionsBean() {
    }


    protected MarginTransactionsBean(Parcel in) {
        // Reads the parent's fields first, matching writeToParcel; the five strings then follow in
        // write order.
        super(in);
        this.balance = in.readString();
        this.change_quantity = in.readString();
        this.id = in.readString();
        this.sub_type = in.readString();
        this.symbol = in.readString();
    }

    /**
     * Declared here so that unmarshalling produces this subclass rather than the parent type.
     */
    public static final Parcelable.Creator<MarginTransactionsBean> CREATOR = new Parcelable.Creator<MarginTransactionsBean>() {
        @Override
        public MarginTransactionsBean createFromParcel(Parcel source) {
            return new MarginTransactionsBean(source);
        }

        @Override
        public MarginTransactionsBean[] newArray(int size) {
            return new MarginTransactionsBean[size];
        }
    };
}
