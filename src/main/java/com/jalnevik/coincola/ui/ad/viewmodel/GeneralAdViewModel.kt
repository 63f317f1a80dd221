package com.jalnevik.coincola.ui.ad.viewmodel

import androidx.lifecycle.ViewModel
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.bean.otc.advertise.GeneralAdvertisement
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import java.io.IOException

/**
 * The general (fiat) ad list's filters and its pages from v3/advertisement/list. The trade type
 * is the ads' side: SELL ads are the ones a user buys from.
 */
class GeneralAdViewModel : ViewModel() {

    private val _tradeType = MutableStateFlow("SELL")
    val tradeType: StateFlow<String> = _tradeType
    private val _cryptoCurrency = MutableStateFlow("BTC")
    val cryptoCurrency: StateFlow<String> = _cryptoCurrency
    private val _fiatCurrency = MutableStateFlow("USD")
    val fiatCurrency: StateFlow<String> = _fiatCurrency

    private var country: CountryContainer? = null
    private var paymentProvider: PaymentProvider? = null
    private var amount: String? = null
    private var quantity: String? = null

    private val _loadAdListEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Each page load that ends, with or without a page. */
    val loadAdListEvent: Flow<Unit> = _loadAdListEvent

    fun setTradeType(type: String) { _tradeType.value = type }
    fun setCryptoCurrency(code: String) { _cryptoCurrency.value = code }
    fun setCurrency(code: String) { _fiatCurrency.value = code }
    fun setCountry(country: CountryContainer?) { this.country = country }
    fun setPaymentProvider(provider: PaymentProvider?) { paymentProvider = provider }
    fun setAmount(amount: String?) { this.amount = amount }
    fun setQuantity(quantity: String?) { this.quantity = quantity }
    fun getCountry(): CountryContainer? = country
    fun getPaymentProvider(): PaymentProvider? = paymentProvider
    fun getAmount(): String? = amount
    fun getQuantity(): String? = quantity

    /** Drops country, payment, amount and quantity; side, coin and fiat stay. */
    fun clearFilters() {
        country = null
        paymentProvider = null
        amount = null
        quantity = null
    }

    /**
     * One page of ads under the filters as they are now: the envelope with the list as its data.
     * SELL ads come cheapest first, BUY ads dearest first.
     */
    fun loadAdList(offset: Int, limit: Int): Flow<ApiResponse<List<GeneralAdvertisement>>> {
        val type = _tradeType.value
        val crypto = _cryptoCurrency.value
        val fiat = _fiatCurrency.value
        val country = country?.code
        val payment = paymentProvider?.code
        val amount = amount
        val quantity = quantity
        return flow {
            val response = RetrofitClient.instance.advertiseApi.getAdListV3(
                fiat, crypto, type, limit, offset, if (type == "SELL") "ASC" else "DESC",
                country, payment, amount, quantity
            ) ?: throw IOException("No response")
            emit(ApiResponse(response.data?.advertisements, response.code, response.message, response.success))
        }.flowOn(Dispatchers.IO).onCompletion { _loadAdListEvent.tryEmit(Unit) }
    }
}
