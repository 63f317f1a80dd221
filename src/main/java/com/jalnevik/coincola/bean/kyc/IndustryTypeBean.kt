package com.jalnevik.coincola.bean.kyc

/**
 * One industry of the KYC answers: the key sent to the server and the label shown.
 */
data class IndustryTypeBean(val key: String, val value: String)
