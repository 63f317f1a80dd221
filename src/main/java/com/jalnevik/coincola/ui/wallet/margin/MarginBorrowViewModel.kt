package com.jalnevik.coincola.ui.wallet.margin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevik.coincola.bean.wallet.margin.BorrowDetailBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * The borrow page's requests: what may be borrowed of a coin on a pair, and the borrow, sent with
 * an order id of its own so that the server takes it once.
 */
class MarginBorrowViewModel : ViewModel() {

    private val borrowDetail = MutableLiveData<BorrowDetailBean?>()
    private val borrowSuccess = MutableLiveData<Boolean>()
    private val errorMessage = MutableLiveData<Throwable>()
    private val loading = MutableLiveData<Boolean>()
    private var detailJob: Job? = null

    fun borrowDetail(): LiveData<BorrowDetailBean?> = borrowDetail

    fun borrowSuccess(): LiveData<Boolean> = borrowSuccess

    fun errorMessage(): LiveData<Throwable> = errorMessage

    fun loading(): LiveData<Boolean> = loading

    /** Shows the answer for the coin asked for last: an earlier request still under way is cancelled. */
    fun fetchBorrowDetail(cryptoCurrency: String, symbol: String) {
        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            RetrofitClient.instance.request { getMarginBorrowDetail(cryptoCurrency, symbol) }
                ?.onSuccess { borrowDetail.value = it }
                ?.onFailure { errorMessage.value = it }
        }
    }

    fun borrow(cryptoCurrency: String, symbol: String, quantity: String) {
        loading.value = true
        viewModelScope.launch {
            val result = RetrofitClient.instance.request {
                marginBorrow(cryptoCurrency, symbol, quantity, UUID.randomUUID().toString())
            }
            loading.value = false
            result?.onSuccess { borrowSuccess.value = true }?.onFailure { errorMessage.value = it }
        }
    }
}
