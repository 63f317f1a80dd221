package com.jalnevik.coincola.model.cache

import com.jalnevik.coincola.bean.kyc.KycStateResponse
import com.jalnevik.coincola.bean.kyc.KycTaskStateResponse
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.require
import session.UserSession

/**
 * The user's identity verification state, loaded once and kept until clear() (loadKycState loads
 * the level-1 state anew). A failed load throws and keeps nothing.
 */
class CacheManager private constructor() {

    @Volatile
    private var kycState: KycStateResponse? = null

    @Volatile
    private var kycTaskState: KycTaskStateResponse? = null

    /**
     * The level-1 verification state.
     */
    suspend fun getKycState(): KycStateResponse = kycState ?: loadKycState()

    /**
     * The level-1 verification state loaded anew; its status is kept as UserSession.kycState().
     */
    suspend fun loadKycState(): KycStateResponse =
        RetrofitClient.instance.apiService.getKycStateV1().require().level1.also {
            kycState = it
            UserSession.getInstance().setKycState(it.status)
        }

    /**
     * The level-1 review task.
     */
    suspend fun getKycTaskState(): KycTaskStateResponse =
        kycTaskState ?: RetrofitClient.instance.apiService.getKycTaskState().require().also { kycTaskState = it }

    fun clear() {
        kycState = null
        kycTaskState = null
    }

    companion object {
        @JvmStatic
        val instance: CacheManager by lazy { CacheManager() }
    }
}
