package com.jalnevik.coincola.ui.ad.publish.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.request.AdGeneralPublishRequest
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdPublishResponse
import com.jalnevik.coincola.model.repository.require
import com.jalnevik.coincola.model.repository.requestLiveData
import java.math.BigDecimal
import kotlinx.coroutines.launch

/**
 * The general (fiat) ad being published, shared by the three steps: side, coin, fiat, country and
 * payment methods; the margin over the market price with the price it gives; the limits and
 * payment window; the message. publishAd sends it.
 */
class GeneralPublishViewModel : ViewModel() {

    private val sideData = MutableLiveData("SELL")
    private val cryptoData = MutableLiveData("BTC")
    private val currencyData = MutableLiveData<String>()
    private val countryData = MutableLiveData<CountryContainer>()
    private val paymentsData = MutableLiveData<List<PaymentProvider>>(emptyList())
    private val marketPrice = MutableLiveData<String>()
    private val priceData = MutableLiveData<Double?>()
    private val usdPriceData = MutableLiveData<Double?>()

    /** BUY or SELL. */
    val advertisementType: LiveData<String> = sideData
    val cryptoCurrency: LiveData<String> = cryptoData
    /** The fiat. */
    val currency: LiveData<String> = currencyData
    val country: LiveData<CountryContainer> = countryData
    val payments: LiveData<List<PaymentProvider>> = paymentsData
    /** The coin's market price in the fiat. */
    val priceInput: LiveData<String> = marketPrice
    /** The ad's price: the market price with the margin. */
    val price: LiveData<Double?> = priceData
    /** How much of the fiat the ad's price asks for one USD. */
    val priceText: LiveData<Double?> = usdPriceData

    /** Percent over (or under) the market price. */
    var margin: Double? = null
    /** The min amount, in the fiat. */
    var amount: String? = null
    var maxAmount: String? = null
    /** The max price limit of a BUY ad, the min price limit of a SELL ad. */
    var maxMinPrice: String? = null
    var paymentTimeLimit: String? = null
    private var message = ""
    private var requireIdentification = false
    private var coinUsdPrice: Double? = null

    /** A BUY ad limits the highest price it pays, a SELL ad the lowest it takes. */
    val isMaxPriceMode: Boolean
        get() = sideData.value == "BUY"

    fun setAdvertisementType(type: String) {
        sideData.value = type
    }

    fun setCryptoCurrency(code: String) {
        cryptoData.value = code
    }

    fun setCurrency(code: String) {
        currencyData.value = code
    }

    fun setCountry(country: CountryContainer) {
        countryData.value = country
    }

    fun setPayments(list: List<PaymentProvider>) {
        paymentsData.value = list
    }

    /** Removes the payment method if chosen, adds it otherwise. */
    fun togglePayment(payment: PaymentProvider) {
        val list = paymentsData.value.orEmpty()
        paymentsData.value = if (list.any { it.code == payment.code }) list.filter { it.code != payment.code } else list + payment
    }

    fun increaseMargin() {
        margin = ((margin ?: 0.0) + 1).coerceAtMost(if (currencyData.value == "NGN") 150.0 else 100.0)
        updatePrice(marketPrice.value?.toDoubleOrNull(), margin)
    }

    fun decreaseMargin() {
        margin = ((margin ?: 0.0) - 1).coerceAtLeast(-50.0)
        updatePrice(marketPrice.value?.toDoubleOrNull(), margin)
    }

    /** Fetches the coin's market price in the fiat and in USD; the ad's price follows. */
    fun updatePrice() {
        val crypto = cryptoData.value ?: return
        val fiat = currencyData.value ?: return
        viewModelScope.launch {
            val api = RetrofitClient.instance.advertisePublishApi
            runCatching {
                coinUsdPrice = api.getCryptoCurrencyPrice(crypto, "USD").require().price?.toDoubleOrNull()
                marketPrice.value = api.getCryptoCurrencyPrice(crypto, fiat).require().price
            }.onFailure {
                coinUsdPrice = null
                marketPrice.value = ""
                updatePrice(null, margin)
            }
        }
    }

    /** The ad's price from the market price and the margin, worked out in decimals; null while either is missing. */
    fun updatePrice(market: Double?, margin: Double?) {
        val price = if (market == null || margin == null) null
            else (market.toBigDecimal() * (BigDecimal.ONE + margin.toBigDecimal().movePointLeft(2))).toDouble()
        priceData.value = price
        usdPriceData.value = coinUsdPrice?.takeIf { price != null && it > 0 }?.let { price!! / it }
    }

    fun setAdMessage(text: String) {
        message = text
    }

    fun isOptionEnabled(): Boolean = requireIdentification

    fun setOptionEnabled(enabled: Boolean) {
        requireIdentification = enabled
    }

    suspend fun loadCryptoCurrencies(): Result<List<String>> = runCatching {
        RetrofitClient.instance.advertiseApi.getSupportedCryptoCurrency("OTC_GENERAL").require().crypto_currencies.map { it.code }
    }

    fun publishAd(): LiveData<BaseResponse<AdPublishResponse>> {
        val side = sideData.value!!
        val request = AdGeneralPublishRequest(
            trade_type = side,
            crypto_currency = cryptoData.value!!,
            currency = currencyData.value!!,
            max_price = maxMinPrice.takeIf { side == "BUY" },
            min_price = maxMinPrice.takeIf { side != "BUY" },
            payment_window_minutes = paymentTimeLimit.takeIf { side == "BUY" },
            message = message,
            max_amount = maxAmount!!,
            min_amount = amount!!,
            country_code = countryData.value!!.code,
            payment_providers = paymentsData.value.orEmpty().map { it.code }.toTypedArray(),
            margin = margin.toString(),
            require_identification = requireIdentification
        )
        return requestLiveData {
            RetrofitClient.instance.advertisePublishApi.publishAdvertisement(
                request.toMap(), R.string.auth_face_challenge_before_operator_publish_ad
            )
        }
    }
}
