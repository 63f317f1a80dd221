package com.jalnevik.coincola.model.repository.security

import androidx.lifecycle.LiveData
import com.jalnevik.coincola.bean.VerificationCodeResponse
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.repository.requestLiveData

/**
 * Verification codes for signing up and in, sent once the captcha is passed (its lot number,
 * output, pass token and time go along). The answer carries the account as the server writes it.
 */
object SecurityRepository {

    fun sendEmailVerificationCode(
        email: String,
        lotNumber: String?,
        captchaOutput: String?,
        passToken: String?,
        genTime: String?
    ): LiveData<BaseResponse<VerificationCodeResponse>> = requestLiveData {
        RetrofitClient.instance.loginRegisterKTApi.sendEmailVerificationCode(email, lotNumber, captchaOutput, passToken, genTime)
    }

    fun sendMobileVerificationCode(
        areaCode: String,
        mobile: String,
        lotNumber: String?,
        captchaOutput: String?,
        passToken: String?,
        genTime: String?
    ): LiveData<BaseResponse<VerificationCodeResponse>> = requestLiveData {
        RetrofitClient.instance.loginRegisterKTApi.sendMobileVerificationCode(areaCode, mobile, lotNumber, captchaOutput, passToken, genTime)
    }
}
