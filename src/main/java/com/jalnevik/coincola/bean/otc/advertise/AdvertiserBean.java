/*
 * Describes an advertiser: identity, online state, chat id, real-name authentication, reputation
 * and an applied coupon. It is read from JSON and moved between Android components as a
 * Parcelable. writeToParcel and the protected Parcel constructor must handle the fields in exactly
 * the same order, because a Parcel carries no field names, and a mismatch silently shifts every
 * later value. The nested Authentication and CouponUsedBean classes follow the same pattern and
 * are written inside the outer parcel through writeParcelable.
 */
package com.jalnevik.coincola.bean.otc.advertise;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalnevik.coincola.bean.user.ReputationBean;

public class AdvertiserBean implements Parcelable {
    public static final String STATE_ONLINE = "ONLINE";

    public String id;
    public String avatar;
    public String name;
    public String state;
    /**
     * Jackson fills this field from the JSON key rong_cloud_id rather than from im_id.
     */
    @JsonProperty("rong_cloud_id")
    public String im_id;
    public Authentication authentication;
    public ReputationBean reputation;
    /**
     * 是否强制要求填写真实姓名
     */
    public boolean collect_real_name;
    public String real_name;
    public String display_real_name;
    public CouponUsedBean coupon;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.avatar);
        dest.writeString(this.name);
        dest.writeString(this.state);
        dest.writeString(this.im_id);
        // Nested beans are written with their own writeToParcel; a null authentication, reputation
        // or coupon is written as a null marker and read back as null.
        dest.writeParcelable(this.authentication, flags);
        dest.writeParcelable(this.reputation, flags);
        // The flag is stored as byte 1 or 0, and the constructor treats any nonzero byte as true.
        dest.writeByte(this.collect_real_name ? (byte) 1 : (byte) 0);
        dest.writeString(this.real_name);
        dest.writeString(this.display_real_name);
        dest.writeParcelable(this.coupon, flags);
    }

    public AdvertiserBean() {
    }

    protected AdvertiserBean(Parcel in) {
        this.id = in.readString();
        this.avatar = in.readString();
        this.name = in.readString();
        this.state = in.readString();
        this.im_id = in.readString();
        // Each nested read passes that class's own class loader so the Parcel can find its
        // CREATOR.
        this.authentication = in.readParcelable(Authentication.class.getClassLoader());
        this.reputation = in.readParcelable(ReputationBean.class.getClassLoader());
        // Reading must stay in write order: five strings, two parcelables, the flag byte, two
        // strings, then the coupon.
        this.collect_real_name = in.readByte() != 0;
        this.real_name = in.readString();
        this.display_real_name = in.readString();
        this.coupon = in.readParcelable(CouponUsedBean.class.getClassLoader());
    }

    /**
     * Android uses this static CREATOR to rebuild AdvertiserBean objects and arrays from a Parcel.
     */
    public static final Creator<AdvertiserBean> CREATOR = new Creator<AdvertiserBean>() {
        @Override
        public AdvertiserBean createFromParcel(Parcel source) {
            return new AdvertiserBean(source);
        }

        @Override
        public AdvertiserBean[] newArray(int size) {
            return new AdvertiserBean[size];
        }
    };

    /**
     * Wraps a single real-name verification flag, parcelled as one byte.
     */
    public static class Authentication implements Parcelable {

        public boolean real_name;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte(this.real_name ? (byte) 1 : (byte) 0);
        }

        public Authentication() {
        }

        protected Authentication(Parcel in) {
            this.real_name = in.readByte() != 0;
        }

        public static final Creator<Authentication> CREATOR = new Creator<Authentication>() {
            @Override
            public Authentication createFromParcel(Parcel source) {
                return new Authentication(source);
            }

            @Override
            public Authentication[] newArray(int size) {
                return new Authentication[size];
            }
        };
    }

    /**
     * Coupon details kept as strings (id, award amount, crypto currency, discount and coupon
     * type), with no numeric parsing here; the five strings are parcelled in declaration order.
     */
    public static class CouponUsedBean implements Parcelable {

        public String id;
        public String award_amount;
        public String award_crypto_currency;
        public String award_discount;
        public String coupon_type;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.award_amount);
            dest.writeString(this.award_crypto_currency);
            dest.writeString(this.award_discount);
            dest.writeString(this.coupon_type);
        }

        public CouponUsedBean() {
        }

        protected CouponUsedBean(Parcel in) {
            this.id = in.readString();
            this.award_amount = in.readString();
            this.award_crypto_currency = in.readString();
            this.award_discount = in.readString();
            this.coupon_type = in.readString();
        }

        public static final Creator<CouponUsedBean> CREATOR = new Creator<CouponUsedBean>() {
            @Override
            public CouponUsedBean createFromParcel(Parcel source) {
                return new CouponUsedBean(source);
            }

            @Override
            public CouponUsedBean[] newArray(int size) {
                return new CouponUsedBean[size];
            }
        };
    }
}
