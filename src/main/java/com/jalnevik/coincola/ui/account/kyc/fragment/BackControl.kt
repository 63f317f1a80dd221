package com.jalnevik.coincola.ui.account.kyc.fragment

/**
 * A KYC step: whether Back returns to the step before it.
 */
interface BackControl {
    fun canBack(): Boolean
}
