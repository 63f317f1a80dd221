package com.jalnevik.coincola.ui.account.login

import android.content.Context
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.login.OauthResponse
import device.DeviceUtils
import session.UserSession

/**
 * Signs in with a Google id token; a new account is opened with refCode. A refusal fails with its
 * ApiResponseException (1002: the email belongs to an account not linked to Google yet).
 */
suspend fun requestOAuthLogin(idToken: String, refCode: String?, context: Context): Result<OauthResponse> =
    runCatching {
        val response = RetrofitClient.instance.apiService.oauthGoogle(idToken, refCode)
        if (!response.success || response.data == null) throw ApiResponseException(response)
        response.data!!
    }

/**
 * The signed-in account as the device keeps it.
 */
object LocalRepository {

    fun saveUserProfile(profile: OauthResponse) {
        UserSession.getInstance().signIn(
            profile.access_token, profile.id, profile.name, profile.email, null, null, profile.can_rename
        )
        DeviceUtils.saveLastAccount("GOOGLE", profile.email, null, null, profile.id, profile.avatar)
    }
}
