/*
 * Collects a withdrawal response flow only while the owner's lifecycle is at least minState,
 * starting a new collection with a new WithdrawResponseCollector each time the lifecycle re-enters
 * that state.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import kotlinx.coroutines.flow.Flow

suspend fun <T> LifecycleOwner.collectWithdrawRepeatOnLifecycle(
    minState: Lifecycle.State,
    flow: Flow<BaseResponse<T>>,
    fragment: WithdrawFragment,
    isBiometric: Boolean
) {
    repeatOnLifecycle(minState) {
        flow.collect(WithdrawResponseCollector(fragment, isBiometric))
    }
}
