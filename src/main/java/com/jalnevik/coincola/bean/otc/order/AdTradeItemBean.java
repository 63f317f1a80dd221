/*
 * Holds one trade order as shown in a list, with amounts, stage, payment methods and both parties.
 * An item can be built three ways: from JSON, from a stored Conversation via copyFromConversation,
 * or from a Parcel. unread_count is excluded from JSON but still written to the Parcel, so it
 * survives being passed between components. readFromParcel and the protected constructor read
 * fields in exactly the order writeToParcel writes them. Any field added or moved must change in
 * all three places, or later values are read from the wrong bytes.
 */
package com.jalnevik.coincola.bean.otc.order;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalnevik.coincola.bean.otc.OldPaymentProvider;
import com.jalnevik.coincola.bean.otc.RawStage;
import com.jalnevik.coincola.bean.otc.Stage;
import com.jalnevik.coincola.bean.user.ChatUserBean;
import com.jalnevik.coincola.model.db.otc.Conversation;

import java.math.BigDecimal;
import java.util.ArrayList;

import session.UserSession;

public class AdTradeItemBean implements Parcelable {
    public long created;
    public long updated;
    public String id;
    public String advertiser_id;
    public String chat_id;
    public String group_id;
    public String crypto_currency;
    public BigDecimal quantity;
    public BigDecimal amount;
    public String currency;
    public ArrayList<OldPaymentProvider> payment_providers;
    public Stage stage;
    public RawStage raw_stage;
    public ChatUserBean seller;
    public ChatUserBean buyer;
    public long expiration;
    public String advertisement_type;
    public BigDecimal price;
    @Nullable
    public DisputeData dispute;
    //本地属性
    @JsonIgnore
    public int unread_count;

    public AdTradeItemBean() {}

    /**
     * Builds an item from locally stored conversation data. updated, group_id, expiration and
     * dispute are not set, so they stay 0 or null.
     */
    public static AdTradeItemBean copyFromConversation(Conversation conversation) {
        AdTradeItemBean item = new AdTradeItemBean();
        item.created = conversation.created;
        item.chat_id = conversation.chatId;
        // Seller and buyer are always created, so callers never get null participants. When the
        // side is empty, though, neither one has any field set here.
        item.seller = new ChatUserBean();
        item.buyer = new ChatUserBean();
        // The side decides which participant is the other user from the conversation and which is
        // the signed-in user from UserSession. For example, side "BUY" makes the signed-in user
        // the buyer and the conversation user the seller.
        if (!TextUtils.isEmpty(conversation.getSide())) {
            // The match is exact and case-sensitive. Any other non-empty value, such as "SELL" or
            // "buy", goes to the else branch and makes the signed-in user the seller.
            if (conversation.getSide().equals("BUY")) {
                item.seller.id = conversation.userId;
                item.seller.name = conversation.userName;
                item.seller.avatar = conversation.userAvatar;

                item.buyer.id = UserSession.getInstance().getUserId();
                item.buyer.name = UserSession.getInstance().getNickname();
                item.buyer.avatar = UserSession.getInstance().getAvatar();
            } else {
                item.buyer.id = conversation.userId;
                item.buyer.name = conversation.userName;
                item.buyer.avatar = conversation.userAvatar;

                item.seller.id = UserSession.getInstance().getUserId();
                item.seller.name = UserSession.getInstance().getNickname();
                item.seller.avatar = UserSession.getInstance().getAvatar();
            }
        }

        item.stage = conversation.stage;
        item.raw_stage = conversation.rawStage;
        item.advertiser_id = conversation.advertiserId;
        item.crypto_currency = conversation.cryptoCurrency;
        item.id = conversation.id;
        item.currency = conversation.currency;
        item.advertisement_type = conversation.advertisementType;
        // Amounts are stored as text. Null or empty text leaves the field null rather than zero,
        // while text that is not a number, such as "1,5", makes the BigDecimal constructor throw
        // NumberFormatException.
        if (!TextUtils.isEmpty(conversation.quantity)) {
            item.quantity = new BigDecimal(conversation.quantity);
        }
        if (!TextUtils.isEmpty(conversation.amount)) {
            item.amount = new BigDecimal(conversation.amount);
        }
        if (conversation.paymentProviders != null) {
            // The new ArrayList is a shallow copy, so adding or removing entries does not affect
            // the conversation's list, but the provider objects are shared.
            item.payment_providers = new ArrayList<>(conversation.paymentProviders);
        }
        item.unread_count = conversation.unreadCount;
        if (!TextUtils.isEmpty(conversation.price)) {
            item.price = new BigDecimal(conversation.price);
        }
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Refills an existing instance in the same order as the Parcel constructor.
     */
    public void readFromParcel(Parcel source) {
        this.created = source.readLong();
        this.updated = source.readLong();
        this.id = source.readString();
        this.advertiser_id = source.readString();
        this.chat_id = source.readString();
        this.group_id = source.readString();
        this.crypto_currency = source.readString();
        // BigDecimal goes through the serializable path, which carries null values as well.
        this.quantity = (BigDecimal) source.readSerializable();
        this.amount = (BigDecimal) source.readSerializable();
        this.currency = source.readString();
        this.payment_providers = source.createTypedArrayList(OldPaymentProvider.CREATOR);
        // An enum travels as its ordinal, with -1 standing for null. For example, a null stage is
        // written as -1 and read back as null, and ordinal 2 is read back as Stage.values()[2].
        // Reordering Stage constants between writing and reading would map the value to a
        // different stage.
        int tmpStage = source.readInt();
        this.stage = tmpStage == -1 ? null : Stage.values()[tmpStage];
        int tmpRawStage = source.readInt();
        this.raw_stage = tmpRawStage == -1 ? null : RawStage.values()[tmpRawStage];
        // Each nested Parcelable is read with its own class loader so the concrete type can be
        // restored.
        this.seller = source.readParcelable(ChatUserBean.class.getClassLoader());
        this.buyer = source.readParcelable(ChatUserBean.class.getClassLoader());
        this.expiration = source.readLong();
        this.advertisement_type = source.readString();
        this.price = (BigDecimal) source.readSerializable();
        this.unread_count = source.readInt();
        this.dispute = source.readParcelable(DisputeData.class.getClassLoader());
    }

    /**
     * Used by CREATOR. It repeats readFromParcel's order step for step.
     */
    protected AdTradeItemBean(Parcel in) {
        this.created = in.readLong();
        this.updated = in.readLong();
        this.id = in.readString();
        this.advertiser_id = in.readString();
        this.chat_id = in.readString();
        this.group_id = in.readString();
        this.crypto_currency = in.readString();
        this.quantity = (BigDecimal) in.readSerializable();
        this.amount = (BigDecimal) in.readSerializable();
        this.currency = in.readString();
        this.payment_providers = in.createTypedArrayList(OldPaymentProvider.CREATOR);
        int tmpStage = in.readInt();
        this.stage = tmpStage == -1 ? null : Stage.values()[tmpStage];
        int tmpRawStage = in.readInt();
        this.raw_stage = tmpRawStage == -1 ? null : RawStage.values()[tmpRawStage];
        this.seller = in.readParcelable(ChatUserBean.class.getClassLoader());
        this.buyer = in.readParcelable(ChatUserBean.class.getClassLoader());
        this.expiration = in.readLong();
        this.advertisement_type = in.readString();
        this.price = (BigDecimal) in.readSerializable();
        this.unread_count = in.readInt();
        this.dispute = in.readParcelable(DisputeData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.created);
        dest.writeLong(this.updated);
        dest.writeString(this.id);
        dest.writeString(this.advertiser_id);
        dest.writeString(this.chat_id);
        dest.writeString(this.group_id);
        dest.writeString(this.crypto_currency);
        dest.writeSerializable(this.quantity);
        dest.writeSerializable(this.amount);
        dest.writeString(this.currency);
        // writeTypedList marks a null list, and createTypedArrayList returns null for that mark,
        // so a missing list stays null.
        dest.writeTypedList(this.payment_providers);
        dest.writeInt(this.stage == null ? -1 : this.stage.ordinal());
        dest.writeInt(this.raw_stage == null ? -1 : this.raw_stage.ordinal());
        dest.writeParcelable(this.seller, flags);
        dest.writeParcelable(this.buyer, flags);
        dest.writeLong(this.expiration);
        dest.writeString(this.advertisement_type);
        dest.writeSerializable(this.price);
        dest.writeInt(this.unread_count);
        dest.writeParcelable(this.dispute, flags);
    }

    /**
     * Android finds this static field by name to recreate items and arrays of items from a Parcel.
     */
    public static final Creator<AdTradeItemBean> CREATOR = new Creator<AdTradeItemBean>() {
        @Override
        public AdTradeItemBean createFromParcel(Parcel source) {
            return new AdTradeItemBean(source);
        }

        @Override
        public AdTradeItemBean[] newArray(int size) {
            return new AdTradeItemBean[size];
        }
    };
}
