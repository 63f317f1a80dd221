/*
 * Holds the details of a sent red packet and makes them Parcelable so the object can be passed
 * between Android components. writeToParcel writes every field in a fixed order, the protected
 * Parcel constructor reads them back in that same order, and CREATOR calls that constructor to
 * rebuild instances.
 */
package com.jalnevik.coincola.model.network.retrofit.response.redpacket;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalnevik.coincola.bean.redpacket.RedPacketType;

public class SendRedPacketResponse implements Parcelable {
    public String crypto_currency;
    public String name;
    public String number;
    public String quantity;
    public String url;
    public String wishes;
    public String action_type;
    public String[] validations;
    @RedPacketType
    public int type;

    public SendRedPacketResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.crypto_currency);
        dest.writeString(this.name);
        dest.writeString(this.number);
        dest.writeString(this.quantity);
        dest.writeString(this.url);
        dest.writeString(this.wishes);
        dest.writeString(this.action_type);
        dest.writeStringArray(this.validations);
        dest.writeInt(this.type);
    }

    protected SendRedPacketResponse(Parcel in) {
        this.crypto_currency = in.readString();
        this.name = in.readString();
        this.number = in.readString();
        this.quantity = in.readString();
        this.url = in.readString();
        this.wishes = in.readString();
        this.action_type = in.readString();
        // createStringArray pairs with writeStringArray and gives back null when a null array was
        // written.
        this.validations = in.createStringArray();
        this.type = in.readInt();
    }

    public static final Creator<SendRedPacketResponse> CREATOR = new Creator<SendRedPacketResponse>() {
        @Override
        public SendRedPacketResponse createFromParcel(Parcel source) {
            return new SendRedPacketResponse(source);
        }

        @Override
        public SendRedPacketResponse[] newArray(int size) {
            return new SendRedPacketResponse[size];
        }
    };
}
