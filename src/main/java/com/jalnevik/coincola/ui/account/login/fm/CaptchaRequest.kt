package com.jalnevik.coincola.ui.account.login.fm

import com.jalnevik.coincola.bean.user.CaptchaIDResponse
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.ApiFailedResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse

/**
 * The sign-up captcha's id, as the server configures it for REGISTRATION; no captcha_id means
 * no captcha is asked for.
 */
suspend fun requestCaptchaId(): ApiResponse<CaptchaIDResponse> =
    RetrofitClient.instance.loginRegisterKTApi.getCaptchaConfig("REGISTRATION")
        ?: ApiFailedResponse(-1, "No response", null)
