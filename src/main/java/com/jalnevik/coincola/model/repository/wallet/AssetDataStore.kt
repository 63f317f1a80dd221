package com.jalnevik.coincola.model.repository.wallet

import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.wallet.AssetListResponse
import com.jalnevik.coincola.model.repository.require
import javax.inject.Inject

/**
 * The OTC account's assets: the last list loaded, or a fresh one. A failed load throws. Each
 * screen that injects one holds its own, so a screen opened later loads the list afresh.
 */
class AssetDataStore @Inject constructor() {

    /** The list loaded last, or null before the first load. */
    @Volatile
    var assets: AssetListResponse<AssetItemBean>? = null
        private set

    /**
     * The list loaded last, loading it when there is none yet.
     */
    suspend fun getAssetList(): AssetListResponse<AssetItemBean> = assets ?: fetchAssets()

    suspend fun fetchAssets(): AssetListResponse<AssetItemBean> =
        RetrofitClient.instance.walletKTApi.getOtcAssetList().require().also { assets = it }
}
