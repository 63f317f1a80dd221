/*
 * Describes a verification step for an action: the list of required validations, the contact
 * fields (country code, mobile, email), an optional face challenge request id, and two int
 * counters. It moves through Parcel with writeToParcel. Either the Parcel constructor or
 * readFromParcel reads the fields back in the same order, starting with the validations array.
 */
package com.jalnevik.coincola.bean.security;

import android.os.Parcel;
import android.os.Parcelable;

public class VerificationBean implements Parcelable {


    /**
     * action_type : WITHDRAW
     * validations : ["TOTP","SMS"]
     * country_code : null
     * mobile : null
     * email : null
     * face_challenge_request_id : null
     * remaining_times : 3
     * verified_action_number : 4
     */
    public String[] validations;
    public String action_type;
    public String country_code;
    public String mobile;
    public String email;
    public String face_challenge_request_id;
    public int remaining_times;
    public int verified_action_number;

    public VerificationBean() {}

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel source) {
        // createStringArray pairs with writeStringArray. A null array written there comes back as
        // null, not as an empty array.
        validations = source.createStringArray();
        action_type = source.readString();
        country_code = source.readString();
        mobile = source.readString();
        email = source.readString();
        face_challenge_request_id = source.readString();
        remaining_times = source.readInt();
        verified_action_number = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array goes first and the two ints go last. Any new field must be placed at the same
        // position here, in readFromParcel and in the Parcel constructor, or the later reads
        // shift.
        dest.writeStringArray(this.validations);
        dest.writeString(this.action_type);
        dest.writeString(this.country_code);
        dest.writeString(this.mobile);
        dest.writeString(this.email);
        dest.writeString(this.face_challenge_request_id);
        dest.writeInt(this.remaining_times);
        dest.writeInt(this.verified_action_number);
    }

    /**
     * Used by CREATOR. It repeats readFromParcel's order exactly, so the two must be changed
     * together.
     */
    protected VerificationBean(Parcel in) {
        this.validations = in.createStringArray();
        this.action_type = in.readString();
        this.country_code = in.readString();
        this.mobile = in.readString();
        this.email = in.readString();
        this.face_challenge_request_id = in.readString();
        this.remaining_times = in.readInt();
        this.verified_action_number = in.readInt();
    }

    public static final Parcelable.Creator<VerificationBean> CREATOR = new Parcelable.Creator<VerificationBean>() {
        @Override
        public VerificationBean createFromParcel(Parcel source) {
            return new VerificationBean(source);
        }

        @Override
        public VerificationBean[] newArray(int size) {
            return new VerificationBean[size];
        }
    };
}
