/*
 * Turns each response of an ad list request into updates on the fragment. Success fills the list
 * at the given page, empty clears it at emptyPage, and errors or failures show a message. Each of
 * these branches stops the refresh layout, and the error and failure branches pass false to it;
 * start and finish responses change nothing. After success or empty, the no-more-data flag on the
 * root reflects whether another page can follow.
 */
package com.jalnevik.coincola.ui.ad

import com.jalnevik.coincola.model.network.retrofit.response.ApiEmptyResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiErrorResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiFailedResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiSuccessResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.FinishResponse
import com.jalnevik.coincola.model.network.retrofit.response.StartResponse
import kotlinx.coroutines.flow.FlowCollector

class ResponseCollector<T>(val adListFragment:GeneralAdListFragment,val page:Int,val emptyPage:Int) :
    FlowCollector<BaseResponse<T>> {
    override suspend fun emit(value: BaseResponse<T>) {
        handleResponse(value)
    }
}

private suspend fun <T> ResponseCollector<T>.handleResponse(response: BaseResponse<T>) {
    when (response) {
        is StartResponse -> {

        }

        is ApiSuccessResponse -> {
            @Suppress("UNCHECKED_CAST")
            val list = response.data as List<Nothing>
            adListFragment.refreshListData(list, page)
            adListFragment.finishRefreshLayout()
            // Fewer than 20 items marks the last page: 15 items sets no more data, while exactly
            // 20 clears the flag so a further page can load.
            if (list.size < 20) {
                adListFragment.binding?.root?.setNoMoreData(true)
            }else{
                adListFragment.binding?.root?.setNoMoreData(false)
            }
        }

        is ApiEmptyResponse -> {
            adListFragment.refreshListData(emptyList(), emptyPage)
            adListFragment.finishRefreshLayout()
            adListFragment.binding?.root?.setNoMoreData(true)
        }

        is ApiErrorResponse -> {
            val exception = response.error
            adListFragment.show(exception.message?:exception.toString())
            adListFragment.finishRefreshLayout(false)
        }

        is ApiFailedResponse -> {
            val code = response.code
            val message = response.message
            val item = response.data
            when (code) {
                else -> {
                    adListFragment.show(message)
                    adListFragment.finishRefreshLayout(false)
                }
            }
        }

        is FinishResponse -> {
        }
    }
}
