package com.jalnevik.coincola.ui.account.login.vm

import androidx.lifecycle.ViewModel
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.ApiErrorResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiFailedResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiSuccessResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.FinishResponse
import com.jalnevik.coincola.model.network.retrofit.response.StartResponse
import com.jalnevik.coincola.model.network.retrofit.response.login.LoginResponse
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.support.PasswordEncryptor
import device.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import session.UserSession
import java.io.IOException

/**
 * Sign-in, with a password or with a biometric signature. On success the account is signed in,
 * its profile read, the account kept as the device's last one, and the IM connects for it.
 */
class BiometricLoginViewModel(private val imRepository: ImRepository) : ViewModel() {

    private val api get() = RetrofitClient.instance.loginRegisterKTApi

    /**
     * Password sign-in by email, or by area code and mobile (type EMAIL or MOBILE). Emits one
     * answer: ApiSuccessResponse (whether the account changed) or ApiFailedResponse; a request
     * that fails throws to the collector.
     */
    fun login(
        areaCode: String?,
        mobile: String?,
        email: String?,
        password: String,
        type: String,
        validations: List<String>
    ): Flow<BaseResponse<Boolean>> = flow {
        val response = api.login(
            areaCode, mobile, email, PasswordEncryptor.encrypt(password.toCharArray()), type,
            validations.associateWith { "" }, R.string.login_verification_description, true, 0
        ) ?: throw IOException("No response")
        emit(signIn(response, type, if (type == "MOBILE") mobile else email, areaCode))
    }.flowOn(Dispatchers.IO)

    /**
     * Biometric sign-in: identifier's signature of identifier + nonce. Emits StartResponse, the
     * answer (ApiErrorResponse when the request fails), then FinishResponse.
     */
    fun login(identifier: String, sign: String): Flow<BaseResponse<Boolean>> = flow {
        emit(StartResponse())
        try {
            val response = api.loginByBiometric(identifier, sign) ?: throw IOException("No response")
            emit(signIn(response, DeviceUtils.getLastLoginType(), DeviceUtils.getLastAccount(), DeviceUtils.getLastAreaCode()))
        } catch (e: Exception) {
            emit(ApiErrorResponse<Boolean>(e))
        }
        emit(FinishResponse())
    }.flowOn(Dispatchers.IO)

    private suspend fun signIn(
        response: ApiResponse<LoginResponse>,
        type: String?,
        account: String?,
        areaCode: String?
    ): BaseResponse<Boolean> {
        val data = response.data
        if (!response.success || data?.user == null) {
            return ApiFailedResponse(response.code ?: -1, response.message ?: "", null)
        }
        val user = data.user
        val changed = UserSession.getInstance().signIn(
            data.access_token, user.id.toString(), user.name, user.email, user.mobile,
            user.country_code.toString(), user.can_rename
        )
        val profile = runCatching { api.getProfile()?.data?.user }.getOrNull()
        profile?.authentication?.let { UserSession.getInstance().setHasPaymentPassword(it.payment_password) }
        DeviceUtils.saveLastAccount(
            type, account, areaCode, user.country_code.toString(), user.id.toString(), profile?.avatar
        )
        imRepository.refreshToken()
        return ApiSuccessResponse(changed)
    }
}
