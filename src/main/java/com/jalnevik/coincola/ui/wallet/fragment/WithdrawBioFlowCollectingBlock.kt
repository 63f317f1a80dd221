/*
 * Collects a withdrawal response flow once, passing each emitted response to a
 * WithdrawBioResponseCollector built from the fragment and password.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import kotlinx.coroutines.flow.Flow

suspend fun <T> collectWithdrawBio(
    fragment: WithdrawFragment,
    flow: Flow<BaseResponse<T>>,
    password: String,
) {
    flow.collect(WithdrawBioResponseCollector(fragment, password))
}
