/*
 * Deprecated parcelable holding a face check's limit_times count and verification stage, rebuilt
 * by CREATOR from a Parcel.
 */
package com.jalnevik.coincola.bean.user.kyc;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class FaceVerification implements Parcelable {
    public int limit_times;
    public String verification_stage;

    public FaceVerification() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.limit_times);
        dest.writeString(this.verification_stage);
    }

    /**
     * Reads the int before the string to mirror writeToParcel; limit_times stays 0 when an
     * instance is built with the no-argument constructor.
     */
    protected FaceVerification(Parcel in) {
        this.limit_times = in.readInt();
        this.verification_stage = in.readString();
    }

    public static final Creator<FaceVerification> CREATOR = new Creator<FaceVerification>() {
        @Override
        public FaceVerification createFromParcel(Parcel source) {
            return new FaceVerification(source);
        }

        @Override
        public FaceVerification[] newArray(int size) {
            return new FaceVerification[size];
        }
    };
}
