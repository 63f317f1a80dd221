/*
 * Pairs a verification type with its status and carries the pair across Parcel. equals and
 * hashCode both use only type and status, so beans holding the same pair match in hash sets and
 * maps. The Parcel constructor and readFromParcel read status before type, the order in which
 * writeToParcel writes them.
 */
package com.jalnevik.coincola.bean.security;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class SecurityVerificationBean implements Parcelable {

    /**
     * status : ON
     * type : EMAIL_CODE
     */
    public String status;
    public String type;

    /**
     * Example: a bean built with "ON" and "EMAIL_CODE" equals, and hashes the same as, any other
     * bean built with those two strings.
     */
    public SecurityVerificationBean(String status, String type) {
        this.status = status;
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The same bean returns true straight away. Otherwise type and status must both be equal, and
     * both must be non-null on this bean for that comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof SecurityVerificationBean) {
            SecurityVerificationBean bean = ((SecurityVerificationBean) obj);
            return type.equals(bean.type) && status.equals(bean.status);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal beans give equal hashes. Objects.hash also
        // accepts null fields.
        return Objects.hash(type, status);
    }

    /**
     * Overwrites this bean in place. Swapping these two reads would put the status string into
     * type.
     */
    public void readFromParcel(Parcel source) {
        status = source.readString();
        type = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.status);
        dest.writeString(this.type);
    }

    public SecurityVerificationBean() {
    }

    protected SecurityVerificationBean(Parcel in) {
        this.status = in.readString();
        this.type = in.readString();
    }

    public static final Parcelable.Creator<SecurityVerificationBean> CREATOR = new Parcelable.Creator<SecurityVerificationBean>() {
        @Override
        public SecurityVerificationBean createFromParcel(Parcel source) {
            return new SecurityVerificationBean(source);
        }

        @Override
        public SecurityVerificationBean[] newArray(int size) {
            return new SecurityVerificationBean[size];
        }
    };
}
