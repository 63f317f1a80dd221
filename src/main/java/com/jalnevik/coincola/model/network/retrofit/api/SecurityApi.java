package com.jalnevik.coincola.model.network.retrofit.api;

import com.jalnevik.coincola.bean.security.VerificationBean;
import com.jalnevik.coincola.model.network.retrofit.response.Response;
import com.jalnevik.coincola.model.network.retrofit.response.settings.BindGoogleAuthResponse;
import com.jalnevik.coincola.model.network.retrofit.response.settings.GoogleAuthKeyResponse;
import com.jalnevik.coincola.model.network.retrofit.response.settings.UnbindGoogleAuthResponse;

import io.reactivex.k0_2;

import java.util.Map;

import w7.c_2;
import w7.e;
import w7.i_2;
import w7.j_2;
import w7.o_2;

/**
 * Both password-change methods take the new password first, the confirmation second and the old
 * password last, unlike the order in their docs. Swapping arguments sends the wrong value under
 * each name. loginPasswordReset sends its account parameter as the mobile field. Several calls
 * pass codeTypeBitFlag tagged X-CodeInputDesc. bindEmail passes doNot2Fa tagged NotGo2FA rather
 * than as a form field. unbindGoogleAuth, getGoogleAuthKey and requestOldPhoneVerificationCode
 * send no form fields. rebindPhone needs the one-time codes of both the new and the old phone.
 */
public interface SecurityApi {

    /**
     * 绑定手机
     * @param countryCode 国家码
     * @param mobile 手机号
     * @param codes 验证码
     */
    @e
    @o_2("v1/mobile/bind")
    k0_2<Response<VerificationBean>> bindPhone(
            @c_2("country_code") String countryCode,
            @c_2("mobile") String mobile,
            @j_2 Map<String, String> codes,
            @i_2("X-CodeInputDesc") int codeTypeBitFlag
    );

    /**
     * 快速绑定邮箱
     * @param email 邮箱地址
     * @param codes 验证码
     */
    @e
    @o_2("v1/email/bind")
    k0_2<Response<VerificationBean>> bindEmail(
            @c_2("email") String email,
            @j_2 Map<String, String> codes,
            @i_2("NotGo2FA") boolean doNot2Fa
    );

    /**
     * The phone fields and the email are sent together with type on every call, so the caller
     * fills whichever apply.
     */
    @e
    @o_2("user/bind_check")
    k0_2<Response<Void>> checkAccount(
            @c_2("country_code") String countryCode,
            @c_2("mobile") String mobile, @c_2("email") String email,
            @c_2("type") String type
    );

    /**
     * 绑定google秘钥
     * @param secret 谷歌秘钥
     * @param validatePayment 设置付款状态
     * @param validateSignIn 设置登录状态
     * @param validateWithdrawal 设置提现状态
     */
    @e
    @o_2("v2/google_auth/bind")
    k0_2<Response<BindGoogleAuthResponse>> bindGoogleAuth(
            @c_2("secret") String secret,
            @c_2("validate_payment") boolean validatePayment,
            @c_2("validate_sign_in") boolean validateSignIn,
            @c_2("validate_withdrawal") boolean validateWithdrawal,
            @i_2("X-CodeInputDesc") int codeTypeBitFlag
    );

    /**
     * 解绑google秘钥
     */
    @o_2("v1/google_auth/unbind")
    k0_2<Response<UnbindGoogleAuthResponse>> unbindGoogleAuth(
            @i_2("X-CodeInputDesc") int codeTypeBitFlag
    );

    /**
     * 修改支付密码
     * @param oldPassword 原密码
     * @param newPassword 新密码
     * @param confirmPassword 确认密码
     */
    @e
    @o_2("payment_password/change")
    k0_2<Response<Void>> paymentPasswordModify(
            @c_2("password") String newPassword,
            @c_2("confirm_password") String confirmPassword,
            @c_2("old_password") String oldPassword
    );

    /**
     * 修改登陆密码
     * @param oldPassword 原密码
     * @param newPassword 新密码
     * @param confirmPassword 确认密码
     */
    @e
    @o_2("password/change")
    k0_2<Response<Void>> loginPasswordModify(
            @c_2("password") String newPassword,
            @c_2("confirm_password") String confirmPassword,
            @c_2("old_password") String oldPassword
    );

    /**
     * 获得google秘钥
     */
    @o_2("google_auth/key")
    k0_2<Response<GoogleAuthKeyResponse>> getGoogleAuthKey();

    /**
     * 忘记密码 - 重置密码，包括登陆密码/支付密码
     * @param newPassword 密码
     * @param passwordType 密码的类型
     * @param codeTypeBitFlag 验证码类型标记
     */
    @e
    @o_2("forget/password/final")
    k0_2<Response<Void>> passwordReset(
            @c_2("new_password") String newPassword,
            @c_2("password_type") String passwordType,
            @i_2("X-CodeInputDesc") int codeTypeBitFlag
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
    @e
    @o_2("forget/login_password/final")
    k0_2<Response<Void>> loginPasswordReset(
            @c_2("country_code") String countryCode,
            @c_2("mobile") String account,
            @c_2("email") String email,
            @c_2("new_password") String newPassword,
            @c_2("type") String type,
            @i_2("X-CodeInputDesc") int codeTypeBitFlag
    );

    /**
     * isOn is sent as the status field, and codeTypeBitFlag is tagged X-CodeInputDesc like the
     * other guarded calls here.
     */
    @e
    @o_2("validation/switch")
    k0_2<Response<Void>> switchValidationStatus(
            @c_2("status") boolean isOn,
            @c_2("type") String type,
            @i_2("X-CodeInputDesc") int codeTypeBitFlag
    );

    /**
     * The account parameter goes out as the mobile field, next to country_code and type.
     */
    @e
    @o_2("rebinding_mobile/request")
    k0_2<Response<Void>> sendReBindingPhoneNumberVerificationCode(
            @c_2("country_code") String countryCode,
            @c_2("mobile") String account,
            @c_2("type") String type
    );

    /**
     * 旧手机唯一校验码
     * @param oneTimeCode 唯一校验码
     */
    @e
    @o_2("v1/unbinding_mobile/verify")
    k0_2<Response<Void>> verifyOldPhoneVerifyCode(
            @c_2("one_time_code") String oneTimeCode
    );

    /**
     * 验证旧登录密码
     * @param oldPassword 旧登录密码
     */
    @e
    @o_2("password/verify")
    k0_2<Response<Void>> verifyOldLoginPassword(
            @c_2("old_password") String oldPassword
    );

    /**
     * 验证旧交易密码
     * @param oldPassword 旧交易密码
     */
    @e
    @o_2("payment_password/verify")
    k0_2<Response<Void>> verifyOldPaymentPassword(
            @c_2("old_password") String oldPassword
    );

    /**
     * 旧手机申请验证码
     */
    @o_2("v1/unbinding_mobile/request")
    k0_2<Response<String>> requestOldPhoneVerificationCode();

    /**
     * 重新绑定手机
     * @param countryCode 国家码
     * @param mobile 手机号
     * @param oneTimeCode 新手机唯一验证码
     * @param oldOneTimeCodeWithOtp 旧手机唯一验证码
     */
    @e
    @o_2("v1/mobile/rebind")
    k0_2<Response<VerificationBean>> rebindPhone(
            @c_2("country_code") String countryCode,
            @c_2("mobile") String mobile,
            @c_2("one_time_code") String oneTimeCode,
            @c_2("old_one_time_code") String oldOneTimeCodeWithOtp
    );
}
