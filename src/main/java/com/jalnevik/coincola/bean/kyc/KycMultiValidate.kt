package com.jalnevik.coincola.bean.kyc

/**
 * The contacts (EMAIL, MOBILE) the user must have bound before KYC level 1.
 */
data class KycMultiValidate(
    val multi_validate_required: List<String>?
)
