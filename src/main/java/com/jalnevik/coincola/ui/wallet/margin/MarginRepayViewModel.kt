package com.jalnevik.coincola.ui.wallet.margin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevik.coincola.bean.wallet.margin.RepayDetailBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The repay page's requests: what is owed of a coin on a pair, and the repayment (of no loan in
 * particular).
 */
class MarginRepayViewModel : ViewModel() {

    private val repayDetail = MutableLiveData<RepayDetailBean?>()
    private val repayResult = MutableLiveData<Boolean>()
    private val errorEvent = MutableLiveData<Throwable>()
    private val loading = MutableLiveData<Boolean>()
    private var detailJob: Job? = null

    fun repayDetail(): LiveData<RepayDetailBean?> = repayDetail

    fun repayResult(): LiveData<Boolean> = repayResult

    fun errorEvent(): LiveData<Throwable> = errorEvent

    fun loading(): LiveData<Boolean> = loading

    /** Shows the answer for the coin asked for last: an earlier request still under way is cancelled. */
    fun fetchRepayDetail(cryptoCurrency: String, symbol: String) {
        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            RetrofitClient.instance.request { getMarginRepayDetail(cryptoCurrency, symbol, null) }
                ?.onSuccess { repayDetail.value = it }
                ?.onFailure { errorEvent.value = it }
        }
    }

    fun repay(cryptoCurrency: String, symbol: String, quantity: String) {
        loading.value = true
        viewModelScope.launch {
            val result = RetrofitClient.instance.request { marginRepayment(cryptoCurrency, symbol, quantity, null) }
            loading.value = false
            result?.onSuccess { repayResult.value = true }?.onFailure { errorEvent.value = it }
        }
    }
}
