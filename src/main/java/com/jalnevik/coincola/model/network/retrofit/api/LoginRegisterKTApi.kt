/*
 * Declares the Retrofit endpoints for account entry: registration, one-time code requests that
 * carry captcha results in x-* headers, captcha config, password login, profile, server time and
 * biometric authentication. The biometric calls share the bio-auth prefix and split into check,
 * nonce, login and setting paths, and setting serves both switching biometrics on and off. The
 * captcha header arguments are nullable, and Retrofit leaves out any @Header whose value is null.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.VerificationCodeResponse
import com.jalnevik.coincola.bean.biometric.BiometricNonceResponse
import com.jalnevik.coincola.bean.biometric.BiometricStateResponse
import com.jalnevik.coincola.bean.user.CaptchaIDResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.login.LoginResponse
import com.jalnevik.coincola.model.network.retrofit.response.login.RegisterResponse
import com.jalnevik.coincola.model.network.retrofit.response.user.UserProfileResponse
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Field
import retrofit2.http.Query

interface LoginRegisterKTApi {
    @FormUrlEncoded
    @POST("v2/user/register")
    suspend fun register(
        @Field("phone_country_code") phoneCountryCode: String?,
        @Field("mobile") mobile: String?,
        @Field("email") email: String?,
        @Field("one_time_code") oneTimeCode: String,
        @Field("password") password: String,
        @Field("type") registerType: String,
        @Field("ref") refCode: String?
    ): ApiResponse<RegisterResponse>?

    @FormUrlEncoded
    @POST("2fa_event/report")
    suspend fun postVerificationCodeByLogout(
        @Field("event") event: String,
        @Field("id") id: String,
        @Field("nonce") nonce: String,
        @Header("X-REQUEST-TIME") xRequestTime: String,
        @Header("X-GRC-TOKEN") grcToken: String,
        @Header("x-lot-number") lotNumber: String?,
        @Header("x-captcha-output") captchaOutput: String?,
        @Header("x-pass-token") passToken: String?,
        @Header("x-gen-time") genTime: String?
    ): ApiResponse<VerificationCodeResponse>?

    /**
     * Sends a sign-up or sign-in code to an email address, past the captcha whose result the x-*
     * headers carry.
     */
    @FormUrlEncoded
    @POST("v1/email/code/request")
    suspend fun sendEmailVerificationCode(
        @Field("email") email: String,
        @Header("x-lot-number") lotNumber: String?,
        @Header("x-captcha-output") captchaOutput: String?,
        @Header("x-pass-token") passToken: String?,
        @Header("x-gen-time") genTime: String?
    ): ApiResponse<VerificationCodeResponse>?

    /**
     * As sendEmailVerificationCode, by SMS to a mobile number.
     */
    @FormUrlEncoded
    @POST("v1/mobile/code/request")
    suspend fun sendMobileVerificationCode(
        @Field("country_code") countryCode: String,
        @Field("mobile") mobile: String,
        @Header("x-lot-number") lotNumber: String?,
        @Header("x-captcha-output") captchaOutput: String?,
        @Header("x-pass-token") passToken: String?,
        @Header("x-gen-time") genTime: String?
    ): ApiResponse<VerificationCodeResponse>?

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("captcha/config")
    suspend fun getCaptchaConfig(
        @Query("action_type") actionType: String
    ): ApiResponse<CaptchaIDResponse>?

    @FormUrlEncoded
    @POST("v2/user/login")
    suspend fun login(
        @Field("country_code") country_code: String?,
        @Field("mobile") mobile: String?,
        @Field("account") account: String?,
        @Field("password") password: String,
        @Field("type") type: String,
        @HeaderMap headers: Map<String, String>,
        @Header("X-CodeInputDesc") codeDescResId: Int,
        @Header("X-CodeSendAuto") autoSend: Boolean,
        @Header("X-FaceChallengeDesc") faceDescResId: Int
    ): ApiResponse<LoginResponse>?

    @POST("v1/user/profile")
    suspend fun getProfile(): ApiResponse<UserProfileResponse>?

    @GET(CHECK_PATH)
    suspend fun checkBiometricState(@Query("identifier") identifier: String): ApiResponse<List<BiometricStateResponse>>?

    @FormUrlEncoded
    @POST(NONCE_PATH)
    suspend fun getBiometricNonce(@Field("action_type") actionType: String, @Field("identifier") identifier: String?): ApiResponse<BiometricNonceResponse>?

    @FormUrlEncoded
    @POST(LOGIN_PATH)
    suspend fun loginByBiometric(@Field("identifier") identifier: String, @Field("sign") sign: String): ApiResponse<LoginResponse>?

    @FormUrlEncoded
    @POST(SETTING_PATH)
    suspend fun turnOnBiometrics(
        @Field(encoded = true, value = "pub") pub: String,
        @Field("identifier") identifier: String,
        @Field(encoded = true, value = "sign") sign: String,
        @Field("action_type") actionType: String,
        @Field("password") password: String? = null
    ): ApiResponse<Unit>?

    @FormUrlEncoded
    @HTTP(method = "DELETE", path = SETTING_PATH, hasBody = true)
    suspend fun turnOffBiometrics(@Field("action_type") actionType: String): ApiResponse<Unit>?

    @GET("server_time")
    suspend fun getServerTime(): com.jalnevik.coincola.model.network.retrofit.response.Response<ApiResponse<Unit>>?
}

/**
 * Shared prefix of every biometric endpoint; the four paths below are built from it by string
 * templates.
 */
private const val BIO_AUTH_PATH = "bio-auth"

/**
 * Resolves to "bio-auth/check". It must be const because annotation arguments have to be
 * compile-time constants.
 */
private const val CHECK_PATH = "$BIO_AUTH_PATH/check"

/**
 * Resolves to "bio-auth/nonce"; getBiometricNonce posts action_type here, plus identifier when
 * that is non-null.
 */
private const val NONCE_PATH = "$BIO_AUTH_PATH/nonce"

/**
 * Resolves to "bio-auth/login"; the call made here returns the same LoginResponse type as password
 * login.
 */
private const val LOGIN_PATH = "$BIO_AUTH_PATH/login"

private const val SETTING_PATH = "$BIO_AUTH_PATH/setting"
