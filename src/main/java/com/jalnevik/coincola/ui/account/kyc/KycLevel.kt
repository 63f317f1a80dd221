package com.jalnevik.coincola.ui.account.kyc

/**
 * A KYC level's screen, which starts its steps over after an error.
 */
interface KycLevel {
    fun retry()
}
