/*
 * Holds the full details of one advertisement trade: amounts, fee, payment information, stage,
 * both parties, dispute and timing values. An instance comes from JSON, from a list item via
 * copyFromAdTradeItemBean, or from a Parcel. Three methods hidden from JSON derive durations from
 * the stored timestamps, falling back to created when updated is null. The Parcel reader and the
 * protected constructor must keep exactly the field order of writeToParcel.
 */
package com.jalnevik.coincola.bean.otc.order;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalnevik.coincola.bean.otc.OldPaymentProvider;
import com.jalnevik.coincola.bean.otc.RawStage;
import com.jalnevik.coincola.bean.otc.Stage;
import com.jalnevik.coincola.bean.otc.advertise.AdvertiserBean;
import com.jalnevik.coincola.bean.user.ChatUserBean;

import java.math.BigDecimal;
import java.util.List;

public class AdvertiseTradeBean implements Parcelable {
    public String id;

    /**
     * 后台返回交易信息时的当前时间
     */
    public long server_timestamp;

    public long created;

    public long complaint_limit_timestamp;

    /**
     * Kept boxed so that null can mean no update. The timing methods test for null instead of
     * zero.
     */
    @Nullable
    public Long updated;

    public long expiration;

    public String advertiser_id;

    @Nullable
    public String group_id;

    public BigDecimal amount;
    public String chat_id;
    public String crypto_currency;
    public String currency;
    public BigDecimal fee;
    public String payment_details;
    public List<OldPaymentProvider> payment_providers;
    public BigDecimal price;
    public BigDecimal quantity;
    public Stage stage;
    public RawStage raw_stage;
    public String provision;
    public AdvertiserBean buyer;
    public AdvertiserBean seller;
    public String advertisement_type;
    public BigDecimal discount_rate;
    @Nullable
    public DisputeData dispute;
    /**
     * 广告交易简要汇率
     */
    @Nullable
    public BigDecimal currency_to_usd_margin_price;

    public AdvertiseTradeBean() {}

    /**
     * Turns a list item into a detail object. The item's buyer and seller must be non-null, which
     * copyFromConversation always ensures. server_timestamp, complaint_limit_timestamp,
     * payment_details, provision and currency_to_usd_margin_price are left at 0 or null. With
     * server_timestamp at 0, getCountdownMilliseconds returns expiration itself.
     */
    public static AdvertiseTradeBean copyFromAdTradeItemBean(AdTradeItemBean adTradeItemBean) {
        AdvertiseTradeBean bean = new AdvertiseTradeBean();
        // Only id, avatar and name carry over from each ChatUserBean to the new AdvertiserBean.
        AdvertiserBean buyer = new AdvertiserBean();
        buyer.id = adTradeItemBean.buyer.id;
        buyer.avatar = adTradeItemBean.buyer.avatar;
        buyer.name = adTradeItemBean.buyer.name;
        AdvertiserBean seller = new AdvertiserBean();
        seller.id = adTradeItemBean.seller.id;
        seller.avatar = adTradeItemBean.seller.avatar;
        seller.name = adTradeItemBean.seller.name;

        bean.chat_id = adTradeItemBean.chat_id;
        bean.id = adTradeItemBean.id;
        bean.advertisement_type = adTradeItemBean.advertisement_type;
        bean.advertiser_id = adTradeItemBean.advertiser_id;
        bean.amount = adTradeItemBean.amount;
        bean.buyer = buyer;
        bean.seller = seller;
        bean.crypto_currency = adTradeItemBean.crypto_currency;
        bean.currency = adTradeItemBean.currency;
        bean.created = adTradeItemBean.created;
        bean.dispute = adTradeItemBean.dispute;
        bean.expiration = adTradeItemBean.expiration;
        bean.group_id = adTradeItemBean.group_id;
        // Both beans share the same list object, so changes made through one are seen by the
        // other.
        bean.payment_providers = adTradeItemBean.payment_providers;
        bean.stage = adTradeItemBean.stage;
        bean.raw_stage = adTradeItemBean.raw_stage;
        bean.quantity = adTradeItemBean.quantity;
        // The source holds a primitive long, so 0 means never updated and is copied as null. The
        // elapsed-time methods then measure from created.
        bean.updated = adTradeItemBean.updated == 0 ? null : adTradeItemBean.updated;
        bean.price = adTradeItemBean.price;
        // The list item has no discount or fee, so both are set to zero rather than left null.
        bean.discount_rate = BigDecimal.ZERO;
        bean.fee = BigDecimal.ZERO;
        return bean;
    }


    /**
     * 完整交易周期
     */
    @JsonIgnore
    public long getHostingMilliseconds() {
        // Measures from the last update, or from creation when there is none, to expiration. For
        // example, created 1000, updated 4000 and expiration 10000 give 6000, or 9000 when updated
        // is null. The result is negative if expiration is earlier.
        return updated == null ? expiration - created : expiration - updated;
    }

    /**
     * 距离最后一次更新（未更新时为创建）已过去的时间
     */
    @JsonIgnore
    public long getUpdateTimeDifferenceMilliseconds() {
        // Uses the device clock, so a skewed clock shifts the result. At a device time of 7000
        // with updated 4000, it returns 3000.
        return updated == null ? System.currentTimeMillis() - created : System.currentTimeMillis() - updated;
    }

    /**
     * 此时距离订单失效剩余时间
     */
    @JsonIgnore
    public long getCountdownMilliseconds() {
        // Uses the server time captured with the response, so the value stays fixed and callers
        // must count it down themselves. For example, expiration 60000 and server_timestamp 15000
        // give 45000. The result is negative once the order has expired.
        return expiration - server_timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel source) {
        this.id = source.readString();
        this.server_timestamp = source.readLong();
        this.created = source.readLong();
        this.complaint_limit_timestamp = source.readLong();
        // Reads back the null or boxed Long written by writeValue.
        this.updated = (Long) source.readValue(Long.class.getClassLoader());
        this.expiration = source.readLong();
        this.advertiser_id = source.readString();
        this.group_id = source.readString();
        this.amount = (BigDecimal) source.readSerializable();
        this.chat_id = source.readString();
        this.crypto_currency = source.readString();
        this.currency = source.readString();
        this.fee = (BigDecimal) source.readSerializable();
        this.payment_details = source.readString();
        this.payment_providers = source.createTypedArrayList(OldPaymentProvider.CREATOR);
        this.price = (BigDecimal) source.readSerializable();
        this.quantity = (BigDecimal) source.readSerializable();
        // Enums are read as ordinals, with -1 meaning null, and depend on the declaration order of
        // Stage and RawStage.
        int tmpStage = source.readInt();
        this.stage = tmpStage == -1 ? null : Stage.values()[tmpStage];
        int tmpRawStage = source.readInt();
        this.raw_stage = tmpRawStage == -1 ? null : RawStage.values()[tmpRawStage];
        this.provision = source.readString();
        this.buyer = source.readParcelable(AdvertiserBean.class.getClassLoader());
        this.seller = source.readParcelable(AdvertiserBean.class.getClassLoader());
        this.advertisement_type = source.readString();
        this.discount_rate = (BigDecimal) source.readSerializable();
        this.dispute = source.readParcelable(DisputeData.class.getClassLoader());
        this.currency_to_usd_margin_price = (BigDecimal) source.readSerializable();
    }

    /**
     * Used by CREATOR. It repeats readFromParcel's sequence exactly.
     */
    protected AdvertiseTradeBean(Parcel in) {
        this.id = in.readString();
        this.server_timestamp = in.readLong();
        this.created = in.readLong();
        this.complaint_limit_timestamp = in.readLong();
        this.updated = (Long) in.readValue(Long.class.getClassLoader());
        this.expiration = in.readLong();
        this.advertiser_id = in.readString();
        this.group_id = in.readString();
        this.amount = (BigDecimal) in.readSerializable();
        this.chat_id = in.readString();
        this.crypto_currency = in.readString();
        this.currency = in.readString();
        this.fee = (BigDecimal) in.readSerializable();
        this.payment_details = in.readString();
        this.payment_providers = in.createTypedArrayList(OldPaymentProvider.CREATOR);
        this.price = (BigDecimal) in.readSerializable();
        this.quantity = (BigDecimal) in.readSerializable();
        int tmpStage = in.readInt();
        this.stage = tmpStage == -1 ? null : Stage.values()[tmpStage];
        int tmpRawStage = in.readInt();
        this.raw_stage = tmpRawStage == -1 ? null : RawStage.values()[tmpRawStage];
        this.provision = in.readString();
        this.buyer = in.readParcelable(AdvertiserBean.class.getClassLoader());
        this.seller = in.readParcelable(AdvertiserBean.class.getClassLoader());
        this.advertisement_type = in.readString();
        this.discount_rate = (BigDecimal) in.readSerializable();
        this.dispute = in.readParcelable(DisputeData.class.getClassLoader());
        this.currency_to_usd_margin_price = (BigDecimal) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeLong(this.server_timestamp);
        dest.writeLong(this.created);
        dest.writeLong(this.complaint_limit_timestamp);
        // writeLong cannot represent null, so the nullable updated field is written with
        // writeValue.
        dest.writeValue(this.updated);
        dest.writeLong(this.expiration);
        dest.writeString(this.advertiser_id);
        dest.writeString(this.group_id);
        dest.writeSerializable(this.amount);
        dest.writeString(this.chat_id);
        dest.writeString(this.crypto_currency);
        dest.writeString(this.currency);
        dest.writeSerializable(this.fee);
        dest.writeString(this.payment_details);
        dest.writeTypedList(this.payment_providers);
        dest.writeSerializable(this.price);
        dest.writeSerializable(this.quantity);
        dest.writeInt(this.stage == null ? -1 : this.stage.ordinal());
        dest.writeInt(this.raw_stage == null ? -1 : this.raw_stage.ordinal());
        dest.writeString(this.provision);
        dest.writeParcelable(this.buyer, flags);
        dest.writeParcelable(this.seller, flags);
        dest.writeString(this.advertisement_type);
        dest.writeSerializable(this.discount_rate);
        dest.writeParcelable(this.dispute, flags);
        dest.writeSerializable(this.currency_to_usd_margin_price);
    }

    /**
     * Android looks up this static field by name when recreating the bean from a Parcel.
     */
    public static final Creator<AdvertiseTradeBean> CREATOR = new Creator<AdvertiseTradeBean>() {
        @Override
        public AdvertiseTradeBean createFromParcel(Parcel source) {
            return new AdvertiseTradeBean(source);
        }

        @Override
        public AdvertiseTradeBean[] newArray(int size) {
            return new AdvertiseTradeBean[size];
        }
    };
}
