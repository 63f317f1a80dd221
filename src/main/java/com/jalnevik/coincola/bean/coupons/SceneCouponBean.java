/*
 * Holds one coupon offered in a trading scene and carries it between Android components as a
 * Parcelable. conversion builds one from an advertiser's used-coupon record. writeToParcel and
 * both readers, the Parcel constructor and readFromParcel, use one fixed field order, so a new
 * field must be added to all three in the same place. isExpanding is list UI state: Jackson skips
 * it, but parcelling keeps it.
 */
package com.jalnevik.coincola.bean.coupons;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalnevik.coincola.bean.otc.advertise.AdvertiserBean;

import java.util.List;

public class SceneCouponBean implements Parcelable {
    public String id;
    public String status;
    public String coupon_type;
    @Nullable
    public String award_amount;
    @Nullable
    public String award_crypto_currency;
    @Nullable
    public String award_discount;
    public String trade_rule_content;
    /**
     * May be null; writeStringList and createStringArrayList carry a null list through as null.
     */
    public List<String> reason;
    public long current_timestamp;
    public long validity_begin;
    public long validity_end;

    // 列表项是否展开（仅内存中）
    @JsonIgnore
    public boolean isExpanding;


    /**
     * Copies only id, award amount, award currency, discount and type. status, rule text, reasons
     * and all timestamps keep their defaults, null or 0. A null couponUsedBean throws
     * NullPointerException.
     */
    public static SceneCouponBean conversion(AdvertiserBean.CouponUsedBean couponUsedBean) {
        SceneCouponBean couponBean = new SceneCouponBean();
        couponBean.id = couponUsedBean.id;
        couponBean.award_amount = couponUsedBean.award_amount;
        couponBean.award_crypto_currency = couponUsedBean.award_crypto_currency;
        couponBean.award_discount = couponUsedBean.award_discount;
        couponBean.coupon_type = couponUsedBean.coupon_type;
        return couponBean;
    }


    public SceneCouponBean() {
    }



    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Refills an existing instance in exactly the order writeToParcel writes; if the orders drift
     * apart, every later field is misread.
     */
    public void readFromParcel(Parcel source) {
        this.id = source.readString();
        this.status = source.readString();
        this.coupon_type = source.readString();
        this.award_amount = source.readString();
        this.award_crypto_currency = source.readString();
        this.award_discount = source.readString();
        this.current_timestamp = source.readLong();
        this.trade_rule_content = source.readString();
        this.reason = source.createStringArrayList();
        this.validity_begin = source.readLong();
        this.validity_end = source.readLong();
        this.isExpanding = source.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.status);
        dest.writeString(this.coupon_type);
        dest.writeString(this.award_amount);
        dest.writeString(this.award_crypto_currency);
        dest.writeString(this.award_discount);
        // current_timestamp is written after award_discount and before trade_rule_content, not
        // where it is declared; both readers mirror this position.
        dest.writeLong(this.current_timestamp);
        dest.writeString(this.trade_rule_content);
        dest.writeStringList(this.reason);
        dest.writeLong(this.validity_begin);
        dest.writeLong(this.validity_end);
        // The boolean is stored as byte 1 or 0; readers treat any nonzero byte as true.
        dest.writeByte(this.isExpanding ? (byte) 1 : (byte) 0);
    }

    protected SceneCouponBean(Parcel in) {
        this.id = in.readString();
        this.status = in.readString();
        this.coupon_type = in.readString();
        this.award_amount = in.readString();
        this.award_crypto_currency = in.readString();
        this.award_discount = in.readString();
        this.current_timestamp = in.readLong();
        this.trade_rule_content = in.readString();
        this.reason = in.createStringArrayList();
        this.validity_begin = in.readLong();
        this.validity_end = in.readLong();
        this.isExpanding = in.readByte() != 0;
    }

    /**
     * Android rebuilds instances through the protected Parcel constructor; newArray returns an
     * array of nulls of the given size.
     */
    public static final Creator<SceneCouponBean> CREATOR = new Creator<SceneCouponBean>() {
        @Override
        public SceneCouponBean createFromParcel(Parcel source) {
            return new SceneCouponBean(source);
        }

        @Override
        public SceneCouponBean[] newArray(int size) {
            return new SceneCouponBean[size];
        }
    };
}
