/*
 * Runs collectFlowCoroutine each time the owner's lifecycle reaches minimumState. It cancels the
 * collection when the lifecycle drops below that state and restarts it on return, and the call
 * suspends until the lifecycle is destroyed.
 */
package com.jalnevik.coincola.ui.ad

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import kotlinx.coroutines.flow.Flow

internal suspend inline fun <T : Any> LifecycleOwner.repeatOnLifecycleCoroutine(
    minimumState: Lifecycle.State,
    flow: Flow<BaseResponse<T>>,
    fragment: GiftCardAdListFragment,
    listType: Int,
    emptyListType: Int
) {
    repeatOnLifecycle(minimumState) {
        collectFlowCoroutine(flow, fragment, listType, emptyListType)
    }
}
