/*
 * Deprecated parcelable carrying a document type and its verification stage string, written and
 * read as two strings in the same order.
 */
package com.jalnevik.coincola.bean.user.kyc;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class DocumentVerification implements Parcelable {
    public String type;
    public String verification_stage;

    public DocumentVerification() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.verification_stage);
    }

    /**
     * Reads type and then verification_stage, the order writeToParcel uses; swapping either side
     * would swap the two values without any error.
     */
    protected DocumentVerification(Parcel in) {
        this.type = in.readString();
        this.verification_stage = in.readString();
    }

    public static final Creator<DocumentVerification> CREATOR = new Creator<DocumentVerification>() {
        @Override
        public DocumentVerification createFromParcel(Parcel source) {
            return new DocumentVerification(source);
        }

        @Override
        public DocumentVerification[] newArray(int size) {
            return new DocumentVerification[size];
        }
    };
}
