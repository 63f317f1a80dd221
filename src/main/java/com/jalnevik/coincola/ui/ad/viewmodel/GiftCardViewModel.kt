/*
 * Keeps the gift-card list's filters and loads its pages. Side, coin and fiat live in LiveData,
 * while amount, tag and payment live in StateFlows that are exposed read-only. loadGiftCardAds
 * reads all of them at call time into one request, runs the fetch on the IO dispatcher, and fills
 * each ad's price_ngn from its fiat's exchange rate. It then wraps the list in an ApiResponse.
 * Only updateAdType writes the side, and it sets both adType and tradeType, so the two always hold
 * the same value.
 */
package com.jalnevik.coincola.ui.ad.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.bean.otc.advertise.GiftCardAdvertisement
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.request.GiftCardListRequest
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.repository.otc.OtcMarketRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.io.IOException
import java.math.RoundingMode

/**
 * The gift-card ad list's filters and its pages from gift_card/advertisement/list. Each ad's
 * price is also given in NGN when the exchange rates have it.
 */
class GiftCardViewModel(private val otcMarketRepository: OtcMarketRepository) : ViewModel() {

    /**
     * The request reads this LiveData, while tradeTypeFlow exposes the StateFlow below, so they
     * have to change together.
     */
    private val adType = MutableLiveData("SELL")
    private val tradeType = MutableStateFlow("SELL")
    private val cryptoCurrency = MutableLiveData("BTC")
    private val currency = MutableLiveData("USD")

    private val _amount = MutableStateFlow<String?>(null)
    val amount: StateFlow<String?> = _amount
    private val _tag = MutableStateFlow<String?>(null)
    val tag: StateFlow<String?> = _tag
    private val _payment = MutableStateFlow<PaymentProvider?>(null)
    val payment: StateFlow<PaymentProvider?> = _payment

    fun adTypeData(): LiveData<String> = adType
    fun tradeTypeFlow(): Flow<String> = tradeType
    fun cryptoCurrencyData(): LiveData<String> = cryptoCurrency
    fun currencyData(): LiveData<String> = currency
    fun currentPayment(): PaymentProvider? = _payment.value
    fun currentAmount(): String? = _amount.value
    fun currentTag(): String? = _tag.value

    fun updateAdType(type: String) {
        adType.value = type
        tradeType.value = type
    }
    fun updateCryptoCurrency(code: String) { cryptoCurrency.value = code }
    fun updateCurrency(code: String) { currency.value = code }
    fun updateAmount(amount: String?) { _amount.value = amount }
    fun updateTag(tag: String?) { _tag.value = tag }
    fun updatePayment(payment: PaymentProvider?) { _payment.value = payment }

    /** Drops amount, tag and payment; side, coin and fiat stay. */
    fun resetFilters() {
        _amount.value = null
        _tag.value = null
        _payment.value = null
    }

    /** One page of gift-card ads under the filters as they are now. */
    fun loadGiftCardAds(offset: Int, limit: Int): Flow<BaseResponse<List<GiftCardAdvertisement>>> {
        // The request is built outside the flow, so it uses the filters as they are when this is
        // called, not when the flow is collected. A null filter is sent as a null array rather
        // than an empty one.
        val request = GiftCardListRequest(
            adType.value ?: "SELL",
            cryptoCurrency.value ?: "BTC",
            currency.value?.let { arrayOf(it) },
            _payment.value?.let { arrayOf(it.code) },
            _tag.value?.let { arrayOf(it) },
            limit,
            offset,
            _amount.value
        )
        // Nothing is fetched until the flow is collected. flowOn moves the network call and the
        // rate lookups onto the IO dispatcher.
        return flow<BaseResponse<List<GiftCardAdvertisement>>> {
            val response = RetrofitClient.instance.advertiseApi.getGiftCardAdList(request)
                ?: throw IOException("No response")
            val ads = response.data?.advertisements
            // Grouping by fiat means the rates are looked up once per currency rather than once
            // per ad. A failed or missing rate leaves that group's price_ngn as it was.
            ads?.groupBy { it.currency }?.forEach { (fiat, list) ->
                val rate = runCatching { otcMarketRepository.getExchangeRates(fiat)["NGN"]?.exchange_rate }.getOrNull()
                if (rate != null) list.forEach {
                    // For example, a price of 10.005 at a rate of 1 becomes "10.01" under HALF_UP.
                    // toPlainString avoids exponent notation.
                    it.price_ngn = it.price.multiply(rate).setScale(2, RoundingMode.HALF_UP).toPlainString()
                }
            }
            // A null list is still emitted, together with the server's code, message and success
            // flag.
            emit(ApiResponse(ads, response.code, response.message, response.success))
        }.flowOn(Dispatchers.IO)
    }
}
