/*
 * Represents one exchange trade order. It can turn its side and type into a localized label, and
 * it parcels itself between Android components. getOrderType and isSideBuy read the Side and
 * OrderType string constants, while status uses the OrderStatus enum. writeToParcel and the Parcel
 * constructor share one field order. status travels as its enum ordinal, and the BigDecimal fields
 * travel through Java serialization.
 */
package com.jalnevik.coincola.bean.exchange;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalnevik.coincola.R;

import java.math.BigDecimal;

/**
 * 交易订单
 */
public class ExchangeOrderBean implements Parcelable {
    public String id;// 订单ID
    public long created;// 创建时间
    public long updated;// 最后修改时间
    public String symbol;// 交易对
    public String side;// 买/卖  BUY / SELL / LIQUIDATION_BUY / LIQUIDATION_SELL
    public String type;// 挂单类型  LIMIT / MARKET
    public BigDecimal price;// 价格，市价单为空
    public BigDecimal average_price;// 实际成交均价，未成交为空
    public String amount;// 需要投入的金额
    public String quantity;// 数量
    public OrderStatus status;// 状态   PARTIALLY_FILLED_MATCHING / PENDING / PARTIALLY_FILLED_ENDED / CANCELLED
    // FILLED /REJECTED
    public String executed_amount;// 实际已成交的金额
    public String executed_quantity;// 实际成交数量
    public String total_fee;// 服务费
    public String fee_currency;// 服务费币种

    /**
     * For BUY or SELL, a MARKET type picks the market label and any other type, null included,
     * picks the limit label. Liquidation sides ignore type. Any other side is returned as is. A
     * null side throws NullPointerException at the switch.
     */
    @JsonIgnore
    public String getOrderType(Context context) {
        switch (side) {
            case Side.BUY:
                return TextUtils.equals(type, OrderType.MARKET) ? context.getString(R.string.market_price_buy) : context.getString(R.string.limit_price_buy);
            case Side.SELL:
                return TextUtils.equals(type, OrderType.MARKET) ? context.getString(R.string.market_price_sell) : context.getString(R.string.limit_price_sell);
            case Side.LIQUIDATION_BUY:
                return context.getString(R.string.margin_liquidation_buy);
            case Side.LIQUIDATION_SELL:
                return context.getString(R.string.margin_liquidation_sell);
        }
        return side;
    }

    /**
     * True for plain and liquidation buys. A null side gives false, because TextUtils.equals
     * accepts nulls.
     */
    public boolean isSideBuy(){
        return TextUtils.equals(side,Side.BUY)||TextUtils.equals(side,Side.LIQUIDATION_BUY);
    }

    public ExchangeOrderBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeLong(this.created);
        dest.writeLong(this.updated);
        dest.writeString(this.symbol);
        dest.writeString(this.side);
        dest.writeString(this.type);
        // writeSerializable accepts null and writes the BigDecimal through Java serialization; the
        // constructor casts it back.
        dest.writeSerializable(this.price);
        dest.writeSerializable(this.average_price);
        dest.writeString(this.amount);
        dest.writeString(this.quantity);
        // status is written as its ordinal, or -1 for null. Reordering or inserting OrderStatus
        // constants changes what an already parcelled ordinal reads back as.
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
        dest.writeString(this.executed_amount);
        dest.writeString(this.executed_quantity);
        dest.writeString(this.total_fee);
        dest.writeString(this.fee_currency);
    }

    protected ExchangeOrderBean(Parcel in) {
        this.id = in.readString();
        this.created = in.readLong();
        this.updated = in.readLong();
        this.symbol = in.readString();
        this.side = in.readString();
        this.type = in.readString();
        this.price = (BigDecimal) in.readSerializable();
        this.average_price = (BigDecimal) in.readSerializable();
        this.amount = in.readString();
        this.quantity = in.readString();
        int tmpStatus = in.readInt();
        // -1 maps back to null; any other value indexes values(). For example, 4 reads as PENDING.
        // An ordinal past the enum's end throws ArrayIndexOutOfBoundsException.
        this.status = tmpStatus == -1 ? null : OrderStatus.values()[tmpStatus];
        this.executed_amount = in.readString();
        this.executed_quantity = in.readString();
        this.total_fee = in.readString();
        this.fee_currency = in.readString();
    }

    public static final Creator<ExchangeOrderBean> CREATOR = new Creator<ExchangeOrderBean>() {
        @Override
        public ExchangeOrderBean createFromParcel(Parcel source) {
            return new ExchangeOrderBean(source);
        }

        @Override
        public ExchangeOrderBean[] newArray(int size) {
            return new ExchangeOrderBean[size];
        }
    };
}
