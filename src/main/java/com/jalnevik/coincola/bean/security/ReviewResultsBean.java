/*
 * Carries the outcome of a review of one security action through Parcel: the action type, a
 * ReviewStatus value, an optional failure reason and a creation time. The Parcel constructor and
 * readFromParcel both read the fields in exactly the order writeToParcel writes them.
 */
package com.jalnevik.coincola.bean.security;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

public class ReviewResultsBean implements Parcelable {

    public String action_type;
    public @Nullable String fail_reasons;
    public @ReviewStatus String status;
    /**
     * Parcelled with writeLong and readLong, so changing its type means changing all three parcel
     * methods together.
     */
    public long created;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Refills an existing instance instead of building a new one. Its read order must match
     * writeToParcel, or every later field is read from the wrong slot.
     */
    public void readFromParcel(Parcel source) {
        action_type = source.readString();
        fail_reasons = source.readString();
        status = source.readString();
        created = source.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.action_type);
        // writeString accepts null, so a missing failure reason comes back as null after the round
        // trip.
        dest.writeString(this.fail_reasons);
        dest.writeString(this.status);
        dest.writeLong(this.created);
    }

    public ReviewResultsBean() {
    }

    protected ReviewResultsBean(Parcel in) {
        this.action_type = in.readString();
        this.fail_reasons = in.readString();
        this.status = in.readString();
        this.created = in.readLong();
    }

    public static final Parcelable.Creator<ReviewResultsBean> CREATOR = new Parcelable.Creator<ReviewResultsBean>() {
        @Override
        public ReviewResultsBean createFromParcel(Parcel source) {
            return new ReviewResultsBean(source);
        }

        @Override
        public ReviewResultsBean[] newArray(int size) {
            return new ReviewResultsBean[size];
        }
    };
}
