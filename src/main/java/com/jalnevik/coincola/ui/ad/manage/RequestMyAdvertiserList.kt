/*
 * Builds one page request for the user's advertisements from the view model's current filters and
 * the fragment's page status and offset.
 */
package com.jalnevik.coincola.ui.ad.manage

import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.MyAdvertiserResponse

class RequestMyAdvertiserList(private val fragment: AdPublishListFragment) {

    suspend operator fun invoke(service: ApiService):
            ApiResponse<MyAdvertiserResponse> {
        val viewModel = fragment.manageViewModel
        // Filter values are read from LiveData at call time, so each may be null before it is
        // first set.
        val adType = viewModel.getAdTypeLiveData().value
        val pageStatus = fragment.pageStatus
        val paymentType = viewModel.getPaymentTypeLiveData().value
        // "ALL_CURRENCY" means no crypto currency filter
        val cryptoCurrency = when (
            val fiat = viewModel.getCryptoCurrencyLiveData().value) {
            "ALL_CURRENCY" -> null
            else -> fiat
        }
        val currency = viewModel.currency()
        val offset = fragment.offset
        // Pages hold 20 items, and the offset comes from the fragment.
        return service
            .getMyAdvertisementList(cryptoCurrency, pageStatus, currency, paymentType, adType, 20, offset)
    }

}
