package com.jalnevik.coincola.model.repository.kyc

import androidx.lifecycle.LiveData
import com.jalnevik.coincola.bean.kyc.KycStateResponse
import com.jalnevik.coincola.bean.kyc.KycTaskStateResponse
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.repository.requestLiveData

/**
 * The user's identity verification state, as requests to observe.
 */
object KycRepository {

    /**
     * The states of level 1 and level 2, in that order.
     */
    fun getKycState(): LiveData<BaseResponse<List<KycStateResponse>>> = requestLiveData {
        val response = RetrofitClient.instance.apiService.getKycStateV1()
        ApiResponse(response.data?.let { listOf(it.level1, it.level2) }, response.code, response.message, response.success)
    }

    /**
     * The level-1 review task.
     */
    fun getKycTaskState(): LiveData<BaseResponse<KycTaskStateResponse>> = requestLiveData {
        RetrofitClient.instance.apiService.getKycTaskState()
    }
}
