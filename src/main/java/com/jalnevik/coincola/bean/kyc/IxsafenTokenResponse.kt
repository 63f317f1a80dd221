/*
 * Holds a single non-null sdk_token string and nothing else.
 */
package com.jalnevik.coincola.bean.kyc

data class IxsafenTokenResponse(
    val sdk_token: String
)
