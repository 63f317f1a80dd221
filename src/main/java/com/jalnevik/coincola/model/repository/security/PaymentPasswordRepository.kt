/*
 * Checks and changes the payment password through the security API: verify checks the old
 * password, and submit either modifies the password or resets it under the type "PAYMENT".
 */
package com.jalnevik.coincola.model.repository.security

import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.Response
import io.reactivex.Single

class PaymentPasswordRepository : PasswordVerifier {

    /**
     * This is a getter, so each call reads RetrofitClient.instance afresh instead of keeping the
     * first API.
     */
    private val api get() = RetrofitClient.instance.securityApi

    override fun verify(oldPassword: String): Single<Response<Void>> = api.verifyOldPaymentPassword(oldPassword)

    override fun submit(
        actionType: String,
        verifyType: String?,
        phone: String?,
        countryCode: String?,
        email: String?,
        oldPassword: String?,
        newPassword: String,
        descResId: Int
    ): Single<Response<Void>> = if (actionType == "MODIFY_PAYMENT_PASSWORD") {
        // The new password goes as both of the first two arguments.
        api.paymentPasswordModify(newPassword, newPassword, oldPassword)
    } else {
        // Any actionType except "MODIFY_PAYMENT_PASSWORD" takes this reset path, which does not
        // send oldPassword.
        api.passwordReset(newPassword, "PAYMENT", descResId)
    }
}
