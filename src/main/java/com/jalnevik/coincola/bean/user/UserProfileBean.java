/*
 * User profile with identity fields, optional contact and language strings, a state, a nested
 * AuthenticationResponse and ReputationBean, a margin flag and a referral code. The profile is
 * carried across Parcel. writeToParcel uses its own field order rather than the declaration order,
 * and the Parcel constructor reads in that same order.
 */
package com.jalnevik.coincola.bean.user;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.jalnevik.coincola.model.network.retrofit.response.user.AuthenticationResponse;

public class UserProfileBean implements Parcelable {

    public String avatar_type;
    public long created;
    public String id;

    public String name;
    public String avatar;
    public AuthenticationResponse authentication;
    public ReputationBean reputation;
    public boolean margin_opened;
    public String referral_code;
    public @Nullable String email;
    public @Nullable String mobile;
    public @Nullable String language;
    public String state;


    public UserProfileBean() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.created);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeString(this.avatar_type);
        dest.writeString(this.state);
        dest.writeString(this.email);
        dest.writeString(this.mobile);
        // Nested parcelables are written together with their class name, so readParcelable needs a
        // class loader that can find that class. A null authentication comes back as null.
        dest.writeParcelable(this.authentication, flags);
        dest.writeString(this.language);
        dest.writeParcelable(this.reputation, flags);
        // The boolean goes out as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte(this.margin_opened ? (byte) 1 : (byte) 0);
        dest.writeString(this.referral_code);
    }

    /**
     * Example: a field added between language and reputation in writeToParcel needs a read at the
     * same spot here. Otherwise readParcelable for reputation would consume the new field's data.
     */
    protected UserProfileBean(Parcel in) {
        this.created = in.readLong();
        this.id = in.readString();
        this.name = in.readString();
        this.avatar = in.readString();
        this.avatar_type = in.readString();
        this.state = in.readString();
        this.email = in.readString();
        this.mobile = in.readString();
        this.authentication = in.readParcelable(AuthenticationResponse.class.getClassLoader());
        this.language = in.readString();
        this.reputation = in.readParcelable(ReputationBean.class.getClassLoader());
        this.margin_opened = in.readByte() != 0;
        this.referral_code = in.readString();
    }

    public static final Creator<UserProfileBean> CREATOR = new Creator<UserProfileBean>() {
        @Override
        public UserProfileBean createFromParcel(Parcel source) {
            return new UserProfileBean(source);
        }

        @Override
        public UserProfileBean[] newArray(int size) {
            return new UserProfileBean[size];
        }
    };
}
