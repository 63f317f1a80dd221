package com.jalnevik.coincola.bean.kyc

/**
 * One KYC level's limit on a scene (SceneType), e.g. OTC trade or withdraw; quantity is only
 * meaningful when limited.
 */
data class Equity(
    val scene: String?,
    val limited: Boolean,
    val quantity: String?,
    val currency: String?,
    val time_level: String?
)
