package com.jalnevik.coincola.ui.wallet.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevik.coincola.bean.wallet.AccountValue
import com.jalnevik.coincola.bean.wallet.AssetFiatTotal
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.bean.wallet.margin.MarginSymbolAssetBean
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.require
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The wallet tab's state, shared by the tab and its pages: the OTC and exchange asset lists, the
 * margin symbols, the display fiat (the WALLET scene's currency) and the accounts' values in it.
 * The header shows the value of the account whose tab is selected.
 */
class WalletContainerViewModel : ViewModel() {

    private val currencyCode = MutableStateFlow<String?>(null)
    private val assetFiatTotal = MutableStateFlow<AssetFiatTotal?>(null)
    private val assetType = MutableStateFlow("OTC")
    private val otcAssets = MutableLiveData<List<AssetItemBean>>()
    private val exchangeAssets = MutableLiveData<List<AssetItemBean>>()
    private val marginSymbols = MutableLiveData<List<MarginSymbolAssetBean>>()
    private val errorLiveData = MutableLiveData<Throwable>()

    fun currencyCode(): StateFlow<String?> = currencyCode

    fun assetFiatTotal(): StateFlow<AssetFiatTotal?> = assetFiatTotal

    /** The selected account's value in the display fiat; null until a total in that fiat is known. */
    fun totalAssetValue(): Flow<AccountValue?> = combine(assetFiatTotal, assetType, currencyCode) { total, type, code ->
        total?.takeIf { it.fiat == code }?.accountValues?.get(type)
    }

    /** The OTC or EXCHANGE account's assets, each with its value in the display fiat once the total is known. */
    fun assets(type: String): LiveData<List<AssetItemBean>> = if (type == "EXCHANGE") exchangeAssets else otcAssets

    fun marginSymbols(): LiveData<List<MarginSymbolAssetBean>> = marginSymbols

    fun errorLiveData(): LiveData<Throwable> = errorLiveData

    /** Loads the display fiat (the one chosen last, else the server's for WALLET), the lists and the totals of type (or ALL). */
    fun load(type: String) {
        viewModelScope.launch {
            if (currencyCode.value == null) {
                val code = UserDataStore.readCurrency(SCENE) ?: RetrofitClient.instance.execute {
                    RetrofitClient.instance.userApi.getCurrency(SCENE).require().currency
                }?.onFailure { errorLiveData.value = it }?.getOrNull()
                if (code != null && currencyCode.value == null) currencyCode.value = code
            }
            fetchAssets(type)
            fetchTotal(type)
        }
    }

    fun updateAssetType(type: String) {
        assetType.value = type
    }

    /** A tab was picked: its account's list is loaded again. */
    fun onAssetTypeSelected(type: String) {
        updateAssetType(type)
        refreshAssets()
    }

    /** Loads the list of the account last set by updateAssetType. */
    fun refreshAssets() {
        viewModelScope.launch { fetchAssets(assetType.value) }
    }

    /** Loads the value in the display fiat of one account, or of all of them (ALL). */
    fun refreshTotalAsset(type: String) {
        viewModelScope.launch { fetchTotal(type) }
    }

    /** Shows the wallet in another fiat: it is kept for the user and the totals are loaded in it. */
    fun updateCurrencyCode(code: String) {
        if (code == currencyCode.value) return
        currencyCode.value = code
        viewModelScope.launch {
            UserDataStore.saveCurrency(SCENE, code)
            fetchTotal("ALL")
        }
    }

    /** Forgets the signed-out user's assets, totals and fiat. */
    fun onSignOut() {
        currencyCode.value = null
        assetFiatTotal.value = null
        otcAssets.value = emptyList()
        exchangeAssets.value = emptyList()
        marginSymbols.value = emptyList()
    }

    private suspend fun fetchAssets(type: String) {
        val api = RetrofitClient.instance.walletKTApi
        if (type == "ALL" || type == "OTC") {
            fetch({ api.getOtcAssetList().require().accounts.orEmpty() }) { otcAssets.value = withFiat(it, "OTC") }
        }
        if (type == "ALL" || type == "EXCHANGE") {
            fetch({ api.getExchangeAssetList().require().accounts.orEmpty() }) { exchangeAssets.value = withFiat(it, "EXCHANGE") }
        }
        if (type == "ALL" || type == "MARGIN") {
            fetch({ api.getMarginAccountList(null).require().accounts.orEmpty() }) { marginSymbols.value = it }
        }
    }

    private suspend fun fetchTotal(type: String) {
        val code = currencyCode.value ?: return
        fetch({
            RetrofitClient.instance.walletKTApi.getAccountTotal(code, if (type == "ALL") null else listOf(type)).require()
        }) { total ->
            // An answer in a fiat since replaced, or for a tab since left, is dropped.
            if (total.fiat != currencyCode.value || type != "ALL" && type != assetType.value) return@fetch
            assetFiatTotal.value = total
            otcAssets.value?.let { otcAssets.value = withFiat(it, "OTC") }
            exchangeAssets.value?.let { exchangeAssets.value = withFiat(it, "EXCHANGE") }
        }
    }

    /** The assets with the balances in the display fiat that the total lists for their account. */
    private fun withFiat(assets: List<AssetItemBean>, type: String): List<AssetItemBean> {
        val total = assetFiatTotal.value ?: return assets
        val details = if (type == "OTC") total.accountDetails.otc else total.accountDetails.exchange
        return assets.map { asset ->
            details[asset.cryptoCurrency]?.let {
                asset.copy(usdBalance = it.usdBalance, fiatBalance = it.fiatBalance, fiat = total.fiat)
            } ?: asset
        }
    }

    private suspend fun <T> fetch(block: suspend () -> T, onSuccess: (T) -> Unit) {
        RetrofitClient.instance.execute(block)?.onSuccess(onSuccess)?.onFailure { errorLiveData.value = it }
    }

    companion object {
        private const val SCENE = "WALLET"
    }
}
