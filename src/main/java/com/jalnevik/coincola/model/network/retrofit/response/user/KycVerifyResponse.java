/*
 * Returns document and face verification results together, using the same beans as
 * AuthenticationResponse.
 */
package com.jalnevik.coincola.model.network.retrofit.response.user;

import com.jalnevik.coincola.bean.user.kyc.DocumentVerification;
import com.jalnevik.coincola.bean.user.kyc.FaceVerification;

public class KycVerifyResponse {
    public DocumentVerification document;
    public FaceVerification face;
}
