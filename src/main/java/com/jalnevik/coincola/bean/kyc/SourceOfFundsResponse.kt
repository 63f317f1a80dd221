/*
 * Holds source_of_funds, a list of SourceOfFundsBean pairs that may be null.
 */
package com.jalnevik.coincola.bean.kyc

data class SourceOfFundsResponse(
    val source_of_funds: List<SourceOfFundsBean>?,
)
