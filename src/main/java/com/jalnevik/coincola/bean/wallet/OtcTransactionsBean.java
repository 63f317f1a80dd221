/*
 * Extends TransactionsBean with the trade behind an OTC transaction, carried in the nested
 * TradeInfo. The outer class writes the parent's data and then the trade. TradeInfo writes its own
 * fields in a fixed order that its Parcel constructor mirrors. TradeInfo keeps price and amount as
 * BigDecimal but hands them out as plain strings.
 */
package com.jalnevik.coincola.bean.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class OtcTransactionsBean extends TransactionsBean{
    private TradeInfo trade;

    public TradeInfo getTrade() {
        return trade;
    }

    public void setTrade(TradeInfo trade) {
        this.trade = trade;
    }

    public OtcTransactionsBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent data goes first; the Parcel constructor reads super(in) before the trade, so this
        // order must match.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.trade, flags);
    }

    protected OtcTransactionsBean(Parcel in) {
        super(in);
        this.trade = in.readParcelable(TradeInfo.class.getClassLoader());
    }

    public static final Creator<OtcTransactionsBean> CREATOR = new Creator<OtcTransactionsBean>() {
        @Override
        public OtcTransactionsBean createFromParcel(Parcel source) {
            return new OtcTransactionsBean(source);
        }

        @Override
        public OtcTransactionsBean[] newArray(int size) {
            return new OtcTransactionsBean[size];
        }
    };

    /**
     * Trade details; price and amount are private and read only as text through getAmount and
     * getPrice.
     */
    public static class TradeInfo implements Parcelable {
        private BigDecimal price;
        private BigDecimal amount;
        public String currency;
        public long id;
        public UserInfo user;

        public String getAmount() {
            // toPlainString avoids exponent form, so a value of 1E+3 shows as 1000; null gives an
            // empty string rather than null.
            if (amount != null) {
                return amount.toPlainString();
            }
            return "";
        }

        public String getPrice() {
            if (price != null) {
                return price.toPlainString();
            }
            return "";
        }

        public void setPrice(BigDecimal price) {
            this.price = price;
        }

        public TradeInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as currency, id, price, amount, user, which differs from declaration order;
            // the Parcel constructor must read in this order. BigDecimal goes through
            // writeSerializable, and null values read back as null.
            dest.writeString(this.currency);
            dest.writeLong(this.id);
            dest.writeSerializable(this.price);
            dest.writeSerializable(this.amount);
            dest.writeParcelable(this.user, flags);
        }

        protected TradeInfo(Parcel in) {
            this.currency = in.readString();
            this.id = in.readLong();
            this.price = (BigDecimal) in.readSerializable();
            this.amount = (BigDecimal) in.readSerializable();
            this.user = in.readParcelable(UserInfo.class.getClassLoader());
        }

        public static final Creator<TradeInfo> CREATOR = new Creator<TradeInfo>() {
            @Override
            public TradeInfo createFromParcel(Parcel source) {
                return new TradeInfo(source);
            }

            @Override
            public TradeInfo[] newArray(int size) {
                return new TradeInfo[size];
            }
        };
    }
}
