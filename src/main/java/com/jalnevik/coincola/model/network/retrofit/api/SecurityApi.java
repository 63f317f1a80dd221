/*
 * Declares the account-security calls: binding a phone, an email or a Google authenticator,
 * changing, verifying and resetting login and payment passwords, switching validations, and
 * rebinding a phone. Every call returns a Single of the shared Response wrapper, with Void where
 * no payload comes back. Verification input travels in headers rather than in the form: an int bit
 * flag in X-CodeInputDesc, a map of code headers for the phone and email binds, and a NotGo2FA
 * boolean for email binding. Retrofit turns int and boolean header and field values into their
 * decimal or true/false text.
 */
package com.jalnevik.coincola.model.network.retrofit.api;

import com.jalnevik.coincola.bean.security.VerificationBean;
import com.jalnevik.coincola.model.network.retrofit.response.Response;
import com.jalnevik.coincola.model.network.retrofit.response.settings.BindGoogleAuthResponse;
import com.jalnevik.coincola.model.network.retrofit.response.settings.GoogleAuthKeyResponse;
import com.jalnevik.coincola.model.network.retrofit.response.settings.UnbindGoogleAuthResponse;

import io.reactivex.Single;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface SecurityApi {

    /**
     * 绑定手机
     * @param countryCode 国家码
     * @param mobile 手机号
     * @param codes 验证码
     */
    @FormUrlEncoded
    @POST("v1/mobile/bind")
    Single<Response<VerificationBean>> bindPhone(
            @Field("country_code") String countryCode,
            @Field("mobile") String mobile,
            @HeaderMap Map<String, String> codes,
            @Header("X-CodeInputDesc") int codeTypeBitFlag
    );

    /**
     * 快速绑定邮箱
     * @param email 邮箱地址
     * @param codes 验证码
     */
    @FormUrlEncoded
    @POST("v1/email/bind")
    Single<Response<VerificationBean>> bindEmail(
            @Field("email") String email,
            @HeaderMap Map<String, String> codes,
            @Header("NotGo2FA") boolean doNot2Fa
    );

    /**
     * Sends the phone fields and the email field together with a type; Retrofit omits any null
     * field, so a caller may pass null for either the phone pair or the email.
     */
    @FormUrlEncoded
    @POST("user/bind_check")
    Single<Response<Void>> checkAccount(
            @Field("country_code") String countryCode,
            @Field("mobile") String mobile, @Field("email") String email,
            @Field("type") String type
    );

    /**
     * 绑定google秘钥
     * @param secret 谷歌秘钥
     * @param validatePayment 设置付款状态
     * @param validateSignIn 设置登录状态
     * @param validateWithdrawal 设置提现状态
     */
    @FormUrlEncoded
    @POST("v2/google_auth/bind")
    Single<Response<BindGoogleAuthResponse>> bindGoogleAuth(
            @Field("secret") String secret,
            @Field("validate_payment") boolean validatePayment,
            @Field("validate_sign_in") boolean validateSignIn,
            @Field("validate_withdrawal") boolean validateWithdrawal,
            @Header("X-CodeInputDesc") int codeTypeBitFlag
    );

    /**
     * 解绑google秘钥
     */
    @POST("v1/google_auth/unbind")
    Single<Response<UnbindGoogleAuthResponse>> unbindGoogleAuth(
            @Header("X-CodeInputDesc") int codeTypeBitFlag
    );

    /**
     * 修改支付密码
     * @param oldPassword 原密码
     * @param newPassword 新密码
     * @param confirmPassword 确认密码
     */
    @FormUrlEncoded
    @POST("payment_password/change")
    Single<Response<Void>> paymentPasswordModify(
            @Field("password") String newPassword,
            @Field("confirm_password") String confirmPassword,
            @Field("old_password") String oldPassword
    );

    /**
     * 修改登陆密码
     * @param oldPassword 原密码
     * @param newPassword 新密码
     * @param confirmPassword 确认密码
     */
    @FormUrlEncoded
    @POST("password/change")
    Single<Response<Void>> loginPasswordModify(
            @Field("password") String newPassword,
            @Field("confirm_password") String confirmPassword,
            @Field("old_password") String oldPassword
    );

    /**
     * 获得google秘钥
     */
    @POST("google_auth/key")
    Single<Response<GoogleAuthKeyResponse>> getGoogleAuthKey();

    /**
     * 忘记密码 - 重置密码，包括登陆密码/支付密码
     * @param newPassword 密码
     * @param passwordType 密码的类型
     * @param codeTypeBitFlag 验证码类型标记
     */
    @FormUrlEncoded
    @POST("forget/password/final")
    Single<Response<Void>> passwordReset(
            @Field("new_password") String newPassword,
            @Field("password_type") String passwordType,
            @Header("X-CodeInputDesc") int codeTypeBitFlag
    );

    /**
     * 找回登陆密码
     * @param countryCode 手机国家码
     * @param account 手机号码
     * @param email 邮箱
     * @param newPassword 新密码
     * @param type 账号类型
     * @param codeTypeBitFlag 验证码类型标记
     */
    @FormUrlEncoded
    @POST("forget/login_password/final")
    Single<Response<Void>> loginPasswordReset(
            @Field("country_code") String countryCode,
            @Field("mobile") String account,
            @Field("email") String email,
            @Field("new_password") String newPassword,
            @Field("type") String type,
            @Header("X-CodeInputDesc") int codeTypeBitFlag
    );

    /**
     * isOn is sent as the text true or false in the status form field, with type naming what is
     * switched and the same X-CodeInputDesc flag header as the other verified calls.
     */
    @FormUrlEncoded
    @POST("validation/switch")
    Single<Response<Void>> switchValidationStatus(
            @Field("status") boolean isOn,
            @Field("type") String type,
            @Header("X-CodeInputDesc") int codeTypeBitFlag
    );

    /**
     * Uses the same country_code and mobile fields as the other phone calls, with a plain type
     * field; the result carries no payload, unlike requestOldPhoneVerificationCode, which returns
     * a String.
     */
    @FormUrlEncoded
    @POST("rebinding_mobile/request")
    Single<Response<Void>> sendReBindingPhoneNumberVerificationCode(
            @Field("country_code") String countryCode,
            @Field("mobile") String account,
            @Field("type") String type
    );

    /**
     * 旧手机唯一校验码
     * @param oneTimeCode 唯一校验码
     */
    @FormUrlEncoded
    @POST("v1/unbinding_mobile/verify")
    Single<Response<Void>> verifyOldPhoneVerifyCode(
            @Field("one_time_code") String oneTimeCode
    );

    /**
     * 验证旧登录密码
     * @param oldPassword 旧登录密码
     */
    @FormUrlEncoded
    @POST("password/verify")
    Single<Response<Void>> verifyOldLoginPassword(
            @Field("old_password") String oldPassword
    );

    /**
     * 验证旧交易密码
     * @param oldPassword 旧交易密码
     */
    @FormUrlEncoded
    @POST("payment_password/verify")
    Single<Response<Void>> verifyOldPaymentPassword(
            @Field("old_password") String oldPassword
    );

    /**
     * 旧手机申请验证码
     */
    @POST("v1/unbinding_mobile/request")
    Single<Response<String>> requestOldPhoneVerificationCode();

    /**
     * 重新绑定手机
     * @param countryCode 国家码
     * @param mobile 手机号
     * @param oneTimeCode 新手机唯一验证码
     * @param oldOneTimeCodeWithOtp 旧手机唯一验证码
     */
    @FormUrlEncoded
    @POST("v1/mobile/rebind")
    Single<Response<VerificationBean>> rebindPhone(
            @Field("country_code") String countryCode,
            @Field("mobile") String mobile,
            @Field("one_time_code") String oneTimeCode,
            @Field("old_one_time_code") String oldOneTimeCodeWithOtp
    );
}
