/*
 * Pairs a list of transfer records with an integer total count.
 */
package com.jalnevik.coincola.bean.wallet

data class TransferListResponse(
    val total:Int,
    val transfers:List<TransferHistoryItemBean>
)
