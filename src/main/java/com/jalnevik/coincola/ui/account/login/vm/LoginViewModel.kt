/*
 * register returns a cold flow that runs on the IO dispatcher. It sends the registration with the
 * password encrypted. On a successful answer that carries data, it signs the session in with the
 * returned account and then refreshes the IM token. Start and finish markers surround the single
 * outcome, so a collector can show and hide progress around it. Failures are emitted as values
 * instead of being thrown.
 */
package com.jalnevik.coincola.ui.account.login.vm

import androidx.lifecycle.ViewModel
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.ApiErrorResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiFailedResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiSuccessResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.FinishResponse
import com.jalnevik.coincola.model.network.retrofit.response.StartResponse
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.support.PasswordEncryptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import session.UserSession
import java.io.IOException

/**
 * Registration: the account with its one-time code and password (sent encrypted). On success the
 * new account is signed in and the IM connects for it.
 */
class LoginViewModel(private val imRepository: ImRepository) : ViewModel() {

    /**
     * Emits StartResponse, then ApiSuccessResponse (whether the signed-in account changed),
     * ApiFailedResponse or ApiErrorResponse, then FinishResponse.
     */
    fun register(
        areaCode: String?,
        mobile: String?,
        email: String?,
        code: String,
        password: String,
        type: String,
        refCode: String?
    ): Flow<BaseResponse<Boolean>> = flow {
        emit(StartResponse())
        try {
            // A null answer becomes an IOException, so it ends as an ApiErrorResponse, the same as
            // a network failure.
            val response = RetrofitClient.instance.loginRegisterKTApi.register(
                areaCode, mobile, email, code, PasswordEncryptor.encrypt(password.toCharArray()), type, refCode
            ) ?: throw IOException("No response")
            val data = response.data
            // Success alone is not enough: without data there is no token to sign in with, so that
            // case is reported as a failure. The server's code is used, or -1 and an empty message
            // when they are absent.
            if (response.success && data != null) {
                val changed = UserSession.getInstance().signIn(
                    data.access_token, data.id, data.name, data.email, data.mobile,
                    data.country_code.toString(), data.can_rename
                )
                // This runs only after signIn has stored the new account.
                imRepository.refreshToken()
                emit(ApiSuccessResponse(changed))
            } else {
                emit(ApiFailedResponse<Boolean>(response.code ?: -1, response.message ?: "", null))
            }
        } catch (e: Exception) {
            emit(ApiErrorResponse<Boolean>(e))
        }
        emit(FinishResponse())
    }.flowOn(Dispatchers.IO)
}
