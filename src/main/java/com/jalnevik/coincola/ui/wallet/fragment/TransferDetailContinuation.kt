/*
 * Fetches one outgoing transfer's detail by combining the fragment's assetType and the asset
 * item's cryptoCurrency with the bean's id and token_type. It returns the ApiResponse without
 * checking its success flag.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import com.jalnevik.coincola.bean.wallet.OutGoingBean
import com.jalnevik.coincola.bean.wallet.TransferHistoryItemBean
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse

suspend fun TransferDetailContinuation(
    service: ApiService,
    fragment: WithdrawFragment,
    bean: OutGoingBean,
): ApiResponse<TransferHistoryItemBean> {
    return service.getTransferDetail(
        fragment.assetType,
        fragment.assetItem.cryptoCurrency,
        bean.id,
        bean.token_type,
    )
}
