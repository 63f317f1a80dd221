/*
 * Declares form-encoded POSTs that ask the server to send two-factor verification codes by SMS or
 * email; each emits a response with no payload.
 */
package com.jalnevik.coincola.model.network.retrofit.api;

import com.jalnevik.coincola.model.network.retrofit.response.Response;

import io.reactivex.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface LoginRegisterApi {

    @FormUrlEncoded
    @POST("2fa_sms_auth")
    Single<Response<Void>> post2faSmsCode(
            @Field("country_code") String countryCode,
            @Field("mobile") String mobile,
            @Field("sms_code_type") String type
    );

    @FormUrlEncoded
    @POST("2fa_email_auth")
    Single<Response<Void>> post2faEmailCode(
            @Field("email") String account,
            @Field("email_code_type") String type
    );

    /**
     * Carries both the phone fields and the email field, plus code_type and type; Retrofit leaves
     * out a form field whose value is null, so callers can pass null for the channel not used.
     */
    @FormUrlEncoded
    @POST("2fa_code/request")
    Single<Response<Void>> post2faCodeByLogout(
            @Field("code_type") String codeType,
            @Field("type") String type,
            @Field("country_code") String countryCode,
            @Field("mobile") String mobile,
            @Field("email") String email
    );

    /**
     * This method and the one below are single-channel forms of the request above, each posting to
     * its own path with its own code-type field name.
     */
    @FormUrlEncoded
    @POST("2fa_email_code/request")
    Single<Response<Void>> post2faEmailCodeByLogout(
            @Field("email") String account,
            @Field("email_code_type") String type
    );

    @FormUrlEncoded
    @POST("2fa_sms_code/request")
    Single<Response<Void>> post2faSmsCodeByLogout(
            @Field("country_code") String countryCode,
            @Field("mobile") String account,
            @Field("sms_code_type") String type
    );
}
