package com.jalnevik.coincola.ui.wallet.fragment

import com.jalnevik.coincola.bean.wallet.TransferHistoryItemBean
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse

/**
 * The details of one of the deposit page's incoming deposits, on the page's account, coin and network.
 */
class TransferHistoryDetailRequest(private val parent: DepositFragment, private val id: String) {
    suspend operator fun invoke(apiService: ApiService): ApiResponse<TransferHistoryItemBean> {
        return apiService.getTransferDetail(parent.assetType, parent.cryptoCurrency, id, parent.tokenType)
    }
}
