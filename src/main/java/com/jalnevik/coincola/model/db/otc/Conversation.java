package com.jalnevik.coincola.model.db.otc;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.jalnevik.coincola.bean.otc.OldPaymentProvider;
import com.jalnevik.coincola.bean.otc.RawStage;
import com.jalnevik.coincola.bean.otc.Stage;

import java.util.List;

/**
 * One order or ad chat, keyed by its trade id; the peer (user*) is the other side of the chat.
 */
@Entity(tableName = "otc_conversation")
public class Conversation {
    @PrimaryKey
    @NonNull
    public String id = "";
    @ColumnInfo(name = "chat_id")
    public String chatId;
    public long created;
    public Stage stage;
    @ColumnInfo(name = "raw_stage")
    public RawStage rawStage;
    @ColumnInfo(name = "stage_content")
    public String stageContent;
    @ColumnInfo(name = "group_id")
    public String groupId;
    @ColumnInfo(name = "ad_id")
    public String adId;
    @ColumnInfo(name = "advertisement_type")
    public String advertisementType;
    @ColumnInfo(name = "advertiser_id")
    public String advertiserId;
    @ColumnInfo(name = "crypto_currency")
    public String cryptoCurrency;
    public String currency;
    public String price;
    public String quantity;
    public String amount;
    @ColumnInfo(name = "payment_providers")
    public List<OldPaymentProvider> paymentProviders;
    @ColumnInfo(name = "unread_count")
    public int unreadCount;
    @ColumnInfo(name = "user_id")
    public String userId;
    @ColumnInfo(name = "user_name")
    public String userName;
    @ColumnInfo(name = "user_avatar")
    public String userAvatar;
    /**
     * The peer's IM id, which the order screen sends to; taken from the trade or the ad each time the chat opens.
     */
    @Ignore
    public String userImId;
    /**
     * The session user's side of the trade: BUY or SELL.
     */
    private String side;

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }
}
