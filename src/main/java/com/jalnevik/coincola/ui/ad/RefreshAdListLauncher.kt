/*
 * Passes every response of one ad list request to a ResponseCollector, which fills the list at
 * page, or at emptyPage on an empty result.
 */
package com.jalnevik.coincola.ui.ad

import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import kotlinx.coroutines.flow.Flow

suspend fun <T>RefreshAdListLauncher(flow: Flow<BaseResponse<T>>, adListFragment: GeneralAdListFragment, page:Int, emptyPage:Int){
    flow.collect(ResponseCollector(adListFragment, page, emptyPage))
}
