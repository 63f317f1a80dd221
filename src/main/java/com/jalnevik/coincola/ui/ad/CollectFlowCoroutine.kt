/*
 * Collects a response flow into a ListResponseCollector bound to the given fragment and list
 * types, suspending until the flow completes or the caller is cancelled.
 */
package com.jalnevik.coincola.ui.ad

import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import kotlinx.coroutines.flow.Flow

internal suspend fun<T: Any> collectFlowCoroutine(
    flow: Flow<BaseResponse<T>>,
    fragment: GiftCardAdListFragment,
    listType: Int,
    emptyListType: Int
) {
    flow.collect(
        ListResponseCollector(
            fragment,
            listType = listType,
            emptyListType = emptyListType
        )
    )
}
