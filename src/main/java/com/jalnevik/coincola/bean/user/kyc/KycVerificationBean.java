/*
 * Deprecated parcelable snapshot of a user's KYC state: country, failure reason, stage, and the
 * nested document and face checks. copyFromAuthentication builds it from an
 * AuthenticationResponse. The Parcel round trip writes the three strings and then the two nested
 * parcelables in a fixed order.
 */
package com.jalnevik.coincola.bean.user.kyc;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalnevik.coincola.model.network.retrofit.response.user.AuthenticationResponse;

@Deprecated
public class KycVerificationBean implements Parcelable {

    public String country_code;//所属国家
    public String verification_fail_reason;
    public String verification_stage;
    @Deprecated
    public DocumentVerification document;
    @Deprecated
    public FaceVerification face;

    public KycVerificationBean() {
    }

    /**
     * Assigns each field directly, so document and face refer to the same objects as the response
     * rather than to copies; a null argument throws NullPointerException.
     */
    public static KycVerificationBean copyFromAuthentication(AuthenticationResponse authentication) {
        KycVerificationBean bean = new KycVerificationBean();
        bean.country_code = authentication.country_code;
        bean.verification_fail_reason = authentication.verification_fail_reason;
        bean.verification_stage = authentication.verification_stage;
        bean.document = authentication.document;
        bean.face = authentication.face;
        return bean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.country_code);
        dest.writeString(this.verification_fail_reason);
        dest.writeString(this.verification_stage);
        // Nested objects follow the three strings, the position the Parcel constructor expects.
        dest.writeParcelable(this.document, flags);
        dest.writeParcelable(this.face, flags);
    }

    protected KycVerificationBean(Parcel in) {
        this.country_code = in.readString();
        this.verification_fail_reason = in.readString();
        this.verification_stage = in.readString();
        // Each nested read uses its own class's loader so the matching CREATOR can be found; null
        // nested values come back as null.
        this.document = in.readParcelable(DocumentVerification.class.getClassLoader());
        this.face = in.readParcelable(FaceVerification.class.getClassLoader());
    }

    public static final Parcelable.Creator<KycVerificationBean> CREATOR = new Parcelable.Creator<KycVerificationBean>() {
        @Override
        public KycVerificationBean createFromParcel(Parcel source) {
            return new KycVerificationBean(source);
        }

        @Override
        public KycVerificationBean[] newArray(int size) {
            return new KycVerificationBean[size];
        }
    };
}
