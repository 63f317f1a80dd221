/*
 * Holds one wallet transaction (type, creation time, currency, fee, quantity, remark and transfer
 * details) and lets Android pass it between components by flattening it into a Parcel and
 * rebuilding it. Each class writes its fields in writeToParcel and reads them back in its Parcel
 * constructor in the same order. TransferInfo and UserInfo parcel themselves, so a transaction
 * carries its transfer info and that info's user along with it. Fee and quantity go through Java
 * serialization because BigDecimal is not Parcelable.
 */
package com.jalnevik.coincola.bean.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

public class TransactionsBean implements Parcelable {

    String type;

    long created;

    String crypto_currency;

    BigDecimal fee;

    BigDecimal quantity;

    String remark;

    TransferInfo tx;

    public TransactionsBean() {
    }

    public long getCreated() {
        return created;
    }

    public String getCrypto_currency() {
        return crypto_currency;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public String getRemark() {
        return remark;
    }

    public TransferInfo getTx() {
        return tx;
    }

    public String getType() {
        return type;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setCrypto_currency(String crypto_currency) {
        this.crypto_currency = crypto_currency;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTx(TransferInfo tx) {
        this.tx = tx;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Reads in the Parcel constructor must follow this exact order; reordering either side
        // shifts every later field onto the wrong value.
        dest.writeString(type);
        dest.writeLong(created);
        dest.writeString(crypto_currency);
        // BigDecimal is Serializable but not Parcelable, so fee and quantity use writeSerializable
        // and are cast back on read.
        dest.writeSerializable(fee);
        dest.writeSerializable(quantity);
        dest.writeString(remark);
        // A null tx is written as a null marker, which readParcelable returns as null.
        dest.writeParcelable(tx, flags);
    }

    /**
     * Used by CREATOR to rebuild an instance from a Parcel written by writeToParcel.
     */
    public TransactionsBean(Parcel in) {
        type = in.readString();
        created = in.readLong();
        crypto_currency = in.readString();
        fee = (BigDecimal) in.readSerializable();
        quantity = (BigDecimal) in.readSerializable();
        remark = in.readString();
        // TransferInfo's class loader lets the Parcel find that class's CREATOR.
        tx = in.readParcelable(TransferInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero means the parcelled contents hold no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances and arrays of this class.
     */
    public static final Creator<TransactionsBean> CREATOR = new Creator<TransactionsBean>() {
        @Override
        public TransactionsBean createFromParcel(Parcel source) {
            return new TransactionsBean(source);
        }

        @Override
        public TransactionsBean[] newArray(int size) {
            return new TransactionsBean[size];
        }
    };


    /**
     * Transfer details nested in a transaction, parcelled as part of it.
     */
    public static class TransferInfo implements Parcelable{
        public String address;
        public String txid;
        /**
         * Maps the JSON key address_tag onto this field.
         */
        @JsonProperty("address_tag")
        public String tag;
        public UserInfo user;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order must match the reads in the Parcel constructor below.
            dest.writeString(this.address);
            dest.writeString(this.txid);
            dest.writeString(this.tag);
            dest.writeParcelable(this.user, flags);
        }

        public TransferInfo() {

        }

        protected TransferInfo(Parcel in) {
            this.address = in.readString();
            this.txid = in.readString();
            this.tag = in.readString();
            // A null user is written and read back as null.
            this.user = in.readParcelable(UserInfo.class.getClassLoader());
        }

        public static final Parcelable.Creator<TransferInfo> CREATOR = new Parcelable.Creator<TransferInfo>() {
            @Override
            public TransferInfo createFromParcel(Parcel source) {
                return new TransferInfo(source);
            }

            @Override
            public TransferInfo[] newArray(int size) {
                return new TransferInfo[size];
            }
        };
    }


    /**
     * Identity of the counterparty user nested in TransferInfo, parcelled with it.
     */
    public static class UserInfo implements Parcelable {
        public String id;
        public String name;

        public UserInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order must match the reads in the Parcel constructor below.
            dest.writeString(this.id);
            dest.writeString(this.name);
        }



        protected UserInfo(Parcel in) {
            this.id = in.readString();
            this.name = in.readString();
        }

        public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
            @Override
            public UserInfo createFromParcel(Parcel source) {
                return new UserInfo(source);
            }

            @Override
            public UserInfo[] newArray(int size) {
                return new UserInfo[size];
            }
        };
    }
}
