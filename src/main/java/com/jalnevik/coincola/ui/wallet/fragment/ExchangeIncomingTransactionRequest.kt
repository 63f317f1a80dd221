/*
 * Wraps one request for exchange incoming transactions; each call reads the crypto currency, limit
 * and offset from the parent DepositFragment, so the fragment's paging state at that moment picks
 * the page.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.wallet.TransactionIncomingResponse

class ExchangeIncomingTransactionRequest(private val parent: DepositFragment) {
    suspend operator fun invoke(apiService: ApiService): ApiResponse<TransactionIncomingResponse> {
        return apiService.getExchangeIncomingTransaction(
            cryptoCurrency = parent.cryptoCurrency, limit = parent.limit, offset = parent.offset
        )
    }
}
