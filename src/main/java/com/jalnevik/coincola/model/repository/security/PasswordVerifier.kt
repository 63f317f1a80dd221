package com.jalnevik.coincola.model.repository.security

import com.jalnevik.coincola.model.network.retrofit.response.Response
import io.reactivex.Single

/**
 * Checks and changes one of the user's passwords (login or payment). Passwords arrive encrypted.
 */
interface PasswordVerifier {

    /**
     * Checks the current password before a change.
     */
    fun verify(oldPassword: String): Single<Response<Void>>

    /**
     * Sets newPassword: a MODIFY_* action replaces oldPassword, a RETRIEVING_* action resets a
     * forgotten one, with the verification (verifyType, phone or email) and the verification
     * dialog's description descResId.
     */
    fun submit(
        actionType: String,
        verifyType: String?,
        phone: String?,
        countryCode: String?,
        email: String?,
        oldPassword: String?,
        newPassword: String,
        descResId: Int
    ): Single<Response<Void>>
}
