/*
 * Holds an account's normalized form plus optional phone and email parts.
 */
package com.jalnevik.coincola.bean

data class VerificationCodeResponse (
    val normalized_account: String,
    val country_code: String?,
    val mobile: String?,
    val email: String?,
)
