package com.jalnevik.coincola.ui.wallet.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevik.coincola.bean.common.AlertDialogData
import com.jalnevik.coincola.bean.wallet.margin.MarginSubAssetAvailableBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The transfer page's requests: what a margin pair can send of a coin, and the transfer itself.
 */
class TransformViewModel : ViewModel() {

    private val marginAvailableData = MutableLiveData<MarginSubAssetAvailableBean>()
    private val transferSuccessData = MutableLiveData<Boolean>()
    private val alertData = MutableLiveData<AlertDialogData>()
    private val loadingData = MutableLiveData<Boolean>()
    private val errorData = MutableLiveData<Throwable>()
    private var marginAvailableJob: Job? = null

    fun marginAvailableData(): LiveData<MarginSubAssetAvailableBean> = marginAvailableData

    fun transferSuccessData(): LiveData<Boolean> = transferSuccessData

    /** The popup a transfer's answer may carry; the transfer endpoint's answer carries none. */
    fun alertData(): LiveData<AlertDialogData> = alertData

    fun loadingData(): LiveData<Boolean> = loadingData

    fun errorData(): LiveData<Throwable> = errorData

    /** Shows the answer for the coin asked for last: an earlier request still under way is cancelled. */
    fun loadMarginSubAsset(cryptoCurrency: String, symbol: String) {
        marginAvailableJob?.cancel()
        marginAvailableJob = viewModelScope.launch {
            RetrofitClient.instance.request { getMarginAssetAvailable(cryptoCurrency, symbol) }
                ?.onSuccess { marginAvailableData.value = it }
                ?.onFailure { errorData.value = it }
        }
    }

    /** type names the two accounts, e.g. EXCHANGE_TO_MARGIN; a margin end names its pair in fromSymbol or toSymbol. */
    fun transfer(cryptoCurrency: String, quantity: String, type: String, fromSymbol: String?, toSymbol: String?) {
        loadingData.value = true
        viewModelScope.launch {
            val result = RetrofitClient.instance.request { walletAssetTransfer(cryptoCurrency, quantity, type, fromSymbol, toSymbol) }
            loadingData.value = false
            result?.onSuccess { transferSuccessData.value = true }?.onFailure { errorData.value = it }
        }
    }
}
