package com.jalnevik.coincola.ui.account

import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.support.PasswordEncryptor
import kotlinx.coroutines.runBlocking

/** Registers an account by phone as the sign-up pages do (the code sent, then the registration); the token its answer gives. */
internal fun registerByPhone(areaCode: String, mobile: String, password: String): String = runBlocking {
    val api = RetrofitClient.instance.loginRegisterKTApi
    api.sendMobileVerificationCode(areaCode, mobile, null, null, null, null)
    api.register(areaCode, mobile, null, AccountEndpoints.code("+$areaCode$mobile")!!, PasswordEncryptor.encrypt(password.toCharArray()),
        "MOBILE", null)!!.data!!.access_token
}
