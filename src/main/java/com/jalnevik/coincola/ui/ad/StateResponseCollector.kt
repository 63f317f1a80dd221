/*
 * Maps network response states onto the gift-card ad screen's stateful layout and list. A loading
 * view appears only on a refresh while the adapter is still empty. Success replaces the data and
 * sets the no-more-data flag by comparing the result size with pageSize. Errors switch the
 * stateful layout to its error view. Unlike ListResponseCollector, it never calls
 * finishRefreshLayout; the finish state only closes the loading dialog, and only for the GIFT_CARD
 * payment type.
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
import com.jalnevik.coincola.ui.ad.adapter.AdListAdapter
import kotlinx.coroutines.flow.FlowCollector

class StateResponseCollector<T : Any>(
    private val isRefresh: Boolean,
    private val fragment: GiftCardAdListFragment,
    private val listType: Int,
    private val pageSize: Int,
    private val emptyListType: Int
) : FlowCollector<BaseResponse<T>> {
    override suspend fun emit(value: BaseResponse<T>) {
        handleResponse(value)
    }
    private suspend fun handleResponse(response: BaseResponse<T>) {
        when (response) {
            is StartResponse -> {
                // The full-screen loading view is shown only over an empty adapter, so rows
                // already on screen stay visible while they reload.
                if (isRefresh) {
                    val adapter = fragment.binding?.recyclerView?.adapter as? AdListAdapter
                    val isEmpty = adapter?.isEmpty() == true
                    if (isEmpty)
                        fragment.binding?.statefulLayout?.showLoading()
                }
            }
            is ApiSuccessResponse -> {
                @Suppress("UNCHECKED_CAST")
                val data = response.data as List<GiftCardAdvertisement>
                fragment.refreshListData(data, listType)
                // With a pageSize of 20, a 15-item result marks the end of the data, while a
                // 20-item result leaves loading more enabled.
                if (data.size < pageSize) {
                    fragment.binding?.root?.setNoMoreData(true)
                } else {
                    fragment.binding?.root?.setNoMoreData(false)
                }
            }
            is ApiEmptyResponse -> {
                val adapter = fragment.binding?.recyclerView?.adapter as? AdListAdapter
                // An empty response switches to the empty-list type only when nothing is displayed
                // yet; otherwise the existing rows stay.
                if (adapter?.isEmpty() == true) {
                    fragment.refreshListData(emptyList(), emptyListType)
                }
            }
            is ApiErrorResponse -> {
                val throwable = response.error
                fragment.show(throwable.message ?: throwable.toString())
                // The throwable is both shown as a message and handed to the stateful layout,
                // which then displays its error view.
                fragment.binding?.statefulLayout?.setError(throwable)?.showError()
            }
            is ApiFailedResponse -> {
                val code = response.code
                val message = response.message
                val data = response.data as List<*>?
                code.toInt()
                // Failed responses set only the error text and show no separate message.
                fragment.binding?.statefulLayout?.setErrorText(message)?.showError()
            }
            is FinishResponse -> {
                // The dialog is dismissed only when the container view model's paymentType is
                // GIFT_CARD.
                if (fragment.adContainerViewModel.paymentType.value == "GIFT_CARD")
                    fragment.dismissLoadingDialog()
            }
        }
    }
}
