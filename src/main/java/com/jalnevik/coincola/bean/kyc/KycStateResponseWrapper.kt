/*
 * Groups the status of two verification levels with optional lists of Equity entries.
 */
package com.jalnevik.coincola.bean.kyc

data class KycStateResponseWrapper(
        val level1: KycStateResponse,
        val level2: KycStateResponse,
        val current_equity: List<Equity>?,
        val level1_rules: List<Equity>?,
        val level2_rules: List<Equity>?
)
