/*
 * Describes the account's security setup and verification state: which credentials are set,
 * authenticator options, country, verification stage with any failure reason, and document and
 * face verification details. The class and its nested GoogleAuthInfo are both Parcelable; each
 * writes its fields in a fixed order, reads them back in the same order in its protected Parcel
 * constructor, and exposes a CREATOR that calls that constructor.
 */
package com.jalnevik.coincola.model.network.retrofit.response.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalnevik.coincola.bean.user.kyc.DocumentVerification;
import com.jalnevik.coincola.bean.user.kyc.FaceVerification;

public class AuthenticationResponse implements Parcelable {

    public boolean login_password;
    public boolean email;
    public boolean mobile;
    public boolean payment_password;
    public GoogleAuthInfo google_auth;
    public String country_code;
    public String verification_stage;
    public String verification_fail_reason;
    public DocumentVerification document;
    public FaceVerification face;

    public AuthenticationResponse() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag is stored as a single byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte(this.login_password ? (byte) 1 : (byte) 0);
        dest.writeByte(this.email ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mobile ? (byte) 1 : (byte) 0);
        dest.writeByte(this.payment_password ? (byte) 1 : (byte) 0);
        // writeParcelable also records the nested object's class, so readParcelable can find its
        // CREATOR; the class loader passed on read lets it load that class.
        dest.writeParcelable(this.google_auth, flags);
        dest.writeString(this.country_code);
        dest.writeString(this.verification_stage);
        dest.writeString(this.verification_fail_reason);
        dest.writeParcelable(this.document, flags);
        dest.writeParcelable(this.face, flags);
    }

    /**
     * Reads must follow writeToParcel exactly; for example, moving country_code before google_auth
     * in only one method would make every later field parse the wrong bytes.
     */
    protected AuthenticationResponse(Parcel in) {
        this.login_password = in.readByte() != 0;
        this.email = in.readByte() != 0;
        this.mobile = in.readByte() != 0;
        this.payment_password = in.readByte() != 0;
        this.google_auth = in.readParcelable(GoogleAuthInfo.class.getClassLoader());
        this.country_code = in.readString();
        this.verification_stage = in.readString();
        this.verification_fail_reason = in.readString();
        this.document = in.readParcelable(DocumentVerification.class.getClassLoader());
        this.face = in.readParcelable(FaceVerification.class.getClassLoader());
    }

    public static final Creator<AuthenticationResponse> CREATOR = new Creator<AuthenticationResponse>() {
        @Override
        public AuthenticationResponse createFromParcel(Parcel source) {
            return new AuthenticationResponse(source);
        }

        @Override
        public AuthenticationResponse[] newArray(int size) {
            return new AuthenticationResponse[size];
        }
    };


    /**
     * Authenticator settings: whether it is enabled and whether it is checked for payment, sign-in
     * and withdrawal, parcelled as four bytes in that order.
     */
    public static class GoogleAuthInfo implements Parcelable {
        public boolean enabled;
        public boolean validate_payment;
        public boolean validate_sign_in;
        public boolean validate_withdrawal;

        public GoogleAuthInfo() {
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
            dest.writeByte(this.validate_payment ? (byte) 1 : (byte) 0);
            dest.writeByte(this.validate_sign_in ? (byte) 1 : (byte) 0);
            dest.writeByte(this.validate_withdrawal ? (byte) 1 : (byte) 0);
        }

        protected GoogleAuthInfo(Parcel in) {
            this.enabled = in.readByte() != 0;
            this.validate_payment = in.readByte() != 0;
            this.validate_sign_in = in.readByte() != 0;
            this.validate_withdrawal = in.readByte() != 0;
        }

        public static final Creator<GoogleAuthInfo> CREATOR = new Creator<GoogleAuthInfo>() {
            @Override
            public GoogleAuthInfo createFromParcel(Parcel source) {
                return new GoogleAuthInfo(source);
            }

            @Override
            public GoogleAuthInfo[] newArray(int size) {
                return new GoogleAuthInfo[size];
            }
        };
    }
}
