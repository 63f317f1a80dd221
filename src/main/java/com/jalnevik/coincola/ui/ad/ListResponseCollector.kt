/*
 * Turns each network response state into updates on the gift-card ad list screen. Success and
 * empty results replace the list through refreshListData, using either the given list type or the
 * empty-list type. Both then end the refresh and set the no-more-data flag on the root refresh
 * layout. Error and failed responses show a message and end the refresh with false. Start and
 * finish states are ignored.
 */
package com.jalnevik.coincola.ui.ad

import com.jalnevik.coincola.bean.otc.advertise.GiftCardAdvertisement

import com.jalnevik.coincola.model.network.retrofit.response.ApiEmptyResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiErrorResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiFailedResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiSuccessResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.FinishResponse
import com.jalnevik.coincola.model.network.retrofit.response.StartResponse
import kotlinx.coroutines.flow.FlowCollector

class ListResponseCollector<T : Any>(
    private val fragment: GiftCardAdListFragment,
    private val listType: Int,
    private val emptyListType: Int
) : FlowCollector<BaseResponse<T>> {
    override suspend fun emit(value: BaseResponse<T>) {
        handleResponse(value)
    }
    private suspend fun handleResponse(response: BaseResponse<T>) {
        when (response) {
            is StartResponse -> {
            }
            is ApiSuccessResponse -> {
                @Suppress("UNCHECKED_CAST")
                val data = response.data as List<GiftCardAdvertisement>
                fragment.refreshListData(data, listType)
                fragment.finishRefreshLayout()
                // A page shorter than 20 items is treated as the last one, so 19 items disables
                // loading more while exactly 20 keeps it enabled.
                if (data.size < 20) {
                    fragment.binding?.root?.setNoMoreData(true)
                } else {
                    fragment.binding?.root?.setNoMoreData(false)
                }
            }
            is ApiEmptyResponse -> {
                fragment.refreshListData(emptyList(), emptyListType)
                fragment.finishRefreshLayout()
                // An empty result always stops further page loading.
                fragment.binding?.root?.setNoMoreData(true)
            }
            is ApiErrorResponse -> {
                val throwable = response.error
                fragment.show(throwable.message ?: throwable.toString())
                // This branch ends the refresh with false, whereas the success and empty branches
                // use the no-argument call.
                fragment.finishRefreshLayout(false)
            }
            is ApiFailedResponse -> {
                val code = response.code
                val message = response.message
                val data = response.data as List<*>?
                code.toInt()
                fragment.show(message)
                fragment.finishRefreshLayout(false)
            }
            is FinishResponse -> {}
        }
    }
}
