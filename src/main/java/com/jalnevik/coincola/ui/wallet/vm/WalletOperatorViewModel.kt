package com.jalnevik.coincola.ui.wallet.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.require
import com.jalnevik.coincola.model.repository.wallet.IAsset
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The wallet operator screen's assets, shared by its pages: the asset the screen is about (a coin
 * of the OTC or exchange account, or a margin pair) and the counterpart a transfer page selects.
 * A coin the account does not list yet reads as a zero balance.
 */
class WalletOperatorViewModel : ViewModel() {

    private val assetData = MutableLiveData<IAsset>()
    private val oppositeAssetData = MutableLiveData<IAsset>()
    private val errorData = MutableLiveData<Throwable>()
    private var base: Pair<String, String>? = null
    private var selection: Pair<String, String>? = null
    private var polling: Job? = null

    fun getAssetData(): LiveData<IAsset> = assetData

    fun oppositeAssetData(): LiveData<IAsset> = oppositeAssetData

    fun getErrorData(): LiveData<Throwable> = errorData

    /** Loads the screen's asset: a coin of "OTC" or "EXCHANGE", or a "MARGIN" pair by its symbol. */
    fun fetchAsset(type: String, symbol: String) {
        base = type to symbol
        refreshAsset(type, symbol)
    }

    /** Loads the asset of type and symbol again; the screen's own asset lands in getAssetData. */
    fun refreshAsset(type: String, symbol: String) {
        viewModelScope.launch { load(type, symbol)?.let { if (base == type to symbol) assetData.value = it } }
    }

    /** Reloads the screen's asset and the counterpart selected. */
    fun refreshAssets() {
        base?.let { refreshAsset(it.first, it.second) }
        selection?.let { selectAsset(it.first, it.second) }
    }

    /** Picks the counterpart of a transfer and loads it into oppositeAssetData. */
    fun selectAsset(type: String, currencyOrSymbol: String) {
        val picked = type to currencyOrSymbol
        selection = picked
        viewModelScope.launch {
            val asset = load(type, currencyOrSymbol)
            // An answer for a counterpart since replaced or cleared is dropped.
            if (asset != null && selection == picked) oppositeAssetData.value = asset
        }
    }

    fun clearSelection() {
        selection = null
    }

    /** Reloads the screen's asset every few seconds while the screen shows. */
    fun startAssetPolling(type: String, symbol: String) {
        stopAssetPolling()
        polling = viewModelScope.launch {
            while (isActive) {
                delay(POLL_MS)
                refreshAsset(type, symbol)
            }
        }
    }

    fun stopAssetPolling() {
        polling?.cancel()
        polling = null
    }

    private suspend fun load(type: String, key: String): IAsset? {
        val api = RetrofitClient.instance.walletKTApi
        val result = RetrofitClient.instance.execute {
            when (type) {
                "MARGIN" -> api.getMarginAccountList(key).require().accounts.orEmpty().first { it.symbol == key }
                "EXCHANGE" -> api.getExchangeAssetList().require().accounts.orEmpty().firstOrNull { it.cryptoCurrency == key }
                    ?: com.jalnevik.coincola.bean.wallet.AssetItemBean(cryptoCurrency = key)
                else -> api.getOtcAssetList().require().accounts.orEmpty().firstOrNull { it.cryptoCurrency == key }
                    ?: com.jalnevik.coincola.bean.wallet.AssetItemBean(cryptoCurrency = key)
            }
        }
        result?.onFailure { errorData.value = it }
        return result?.getOrNull()
    }

    companion object {
        private const val POLL_MS = 5_000L
    }
}
