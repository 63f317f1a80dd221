/*
 * Holds a code the user entered and the verification type it belongs to. Both travel across Parcel
 * as two strings, code first.
 */
package com.jalnevik.coincola.bean.security;

import android.os.Parcel;
import android.os.Parcelable;

public class VerificationResultBean implements Parcelable {


    /**
     * verificationType : GOOGLE
     * code : XXXXXX
     */
    public String code;
    public String verificationType;

    public VerificationResultBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Refills this instance from a parcel. Reading the type before the code would swap the two
     * values.
     */
    public void readFromParcel(Parcel source) {
        code = source.readString();
        verificationType = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeString(this.verificationType);
    }

    /**
     * Called by CREATOR. It keeps the code-then-type order used by readFromParcel and
     * writeToParcel.
     */
    protected VerificationResultBean(Parcel in) {
        this.code = in.readString();
        this.verificationType = in.readString();
    }

    public static final Parcelable.Creator<VerificationResultBean> CREATOR = new Parcelable.Creator<VerificationResultBean>() {
        @Override
        public VerificationResultBean createFromParcel(Parcel source) {
            return new VerificationResultBean(source);
        }

        @Override
        public VerificationResultBean[] newArray(int size) {
            return new VerificationResultBean[size];
        }
    };
}
