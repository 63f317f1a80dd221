package com.jalnevik.coincola.ui.ad.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.model.network.retrofit.response.wallet.AssetListResponse
import com.jalnevik.coincola.model.repository.wallet.AssetDataStore
import kotlinx.coroutines.launch

/**
 * The user's OTC balance of the ad's coin, shared by the trade-create views of one screen. A coin
 * the user holds none of has a zero balance; a failed load leaves the balance as it was.
 */
class TradeCreateViewModel : ViewModel() {

    private val assetDataStore = AssetDataStore()
    private val balance = MutableLiveData<AssetItemBean>()

    fun balanceLiveData(): LiveData<AssetItemBean> = balance

    /** The balance from the assets loaded last (loading them when there are none). */
    fun loadCurrency(cryptoCurrency: String) = load(cryptoCurrency) { assetDataStore.getAssetList() }

    /** The balance loaded afresh. */
    fun loadBalance(cryptoCurrency: String) = load(cryptoCurrency) { assetDataStore.fetchAssets() }

    private fun load(cryptoCurrency: String, assets: suspend () -> AssetListResponse<AssetItemBean>) {
        viewModelScope.launch {
            runCatching { assets() }.onSuccess { list ->
                val item = list.accounts.orEmpty().firstOrNull { it.cryptoCurrency == cryptoCurrency }
                    ?: AssetItemBean(cryptoCurrency = cryptoCurrency)
                // The views reload a zero balance when they read it: an unchanged one is not set again.
                if (item != balance.value) balance.value = item
            }
        }
    }
}
