package com.jalnevik.coincola.ui.ad.publish.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.bean.otc.advertise.GiftCardTagBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.request.AdGiftCrdPublishRequest
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdPublishResponse
import com.jalnevik.coincola.model.repository.require
import com.jalnevik.coincola.model.repository.requestLiveData
import kotlinx.coroutines.launch

/**
 * The gift-card ad being published, shared by the three gift-card steps: side, coin, fiat, card
 * and labels; the rate of the card's value with the offer it gives; the range or exact amounts,
 * the price limit and payment window; the message. publishAd sends it.
 */
class GiftCardPublishViewModel : ViewModel() {

    private val sideData = MutableLiveData("SELL")
    private val cryptoData = MutableLiveData("BTC")
    /** USD until the type step's picker gives another: the price step reads it as soon as the wizard opens. */
    private val fiatData = MutableLiveData("USD")
    private val providerData = MutableLiveData<PaymentProvider>()
    private val labelsData = MutableLiveData<List<GiftCardTagBean>>(emptyList())
    private val exactData = MutableLiveData<List<String>>(emptyList())
    private val rateData = MutableLiveData<Double?>()
    private val marketPrice = MutableLiveData<String>()
    private val offerData = MutableLiveData<Double?>()
    private val usdOfferData = MutableLiveData<Double?>()

    /** BUY or SELL. */
    val advertisementType: LiveData<String> = sideData
    val cryptoCurrency: LiveData<String> = cryptoData
    val fiatCurrency: LiveData<String> = fiatData
    /** The gift card taken. */
    val paymentProvider: LiveData<PaymentProvider> = providerData
    val labels: LiveData<List<GiftCardTagBean>> = labelsData
    val exactAmounts: LiveData<List<String>> = exactData
    /** The share of the card's value that the ad pays or asks. */
    val rate: LiveData<Double?> = rateData
    /** The coin's market price in the fiat. */
    val referencePrice: LiveData<String> = marketPrice
    /** The ad's price: the market price times the rate. */
    val offerValue: LiveData<Double?> = offerData
    /** How much of the fiat the offer asks for one USD. */
    val offerConversionValue: LiveData<Double?> = usdOfferData

    var minAmount: String? = null
    var maxAmount: String? = null
    /** The max price limit of a BUY ad, the min price limit of a SELL ad. */
    var maxMinPrice: String? = null
    var paymentTimeLimit: String? = null
    var adMessage: String? = null
    /** Whether traders must be verified to take the ad (the message step's check box). */
    var allowNotify = false
    private var coinUsdPrice: Double? = null

    fun isBuy(): Boolean = sideData.value == "BUY"

    fun updateAdvertisementType(type: String) {
        sideData.value = type
    }

    fun selectCryptoCurrency(code: String) {
        cryptoData.value = code
    }

    fun updateFiatCurrency(code: String) {
        fiatData.value = code
    }

    fun updatePaymentProvider(provider: PaymentProvider) {
        providerData.value = provider
    }

    fun updateLabels(list: List<GiftCardTagBean>) {
        labelsData.value = list
    }

    fun removeLabel(label: GiftCardTagBean) {
        labelsData.value = labelsData.value.orEmpty() - label
    }

    fun addExactAmount(amount: String) {
        exactData.value = exactData.value.orEmpty() + amount
    }

    fun removeExactAmount(amount: String) {
        exactData.value = exactData.value.orEmpty() - amount
    }

    fun updateRate(value: Double?) {
        rateData.value = value
        calculateOffer(marketPrice.value?.toDoubleOrNull(), value)
    }

    /** Fetches the coin's market price in the fiat and in USD; the offer follows. */
    fun recalculate() {
        val crypto = cryptoData.value ?: return
        val fiat = fiatData.value ?: return
        viewModelScope.launch {
            val api = RetrofitClient.instance.advertisePublishApi
            runCatching {
                coinUsdPrice = api.getCryptoCurrencyPrice(crypto, "USD").require().price?.toDoubleOrNull()
                marketPrice.value = api.getCryptoCurrencyPrice(crypto, fiat).require().price
            }.onFailure {
                coinUsdPrice = null
                marketPrice.value = ""
                calculateOffer(null, rateData.value)
            }
        }
    }

    /** The offer from the market price and the rate, worked out in decimals; null while either is missing. */
    fun calculateOffer(market: Double?, rate: Double?) {
        val offer = if (market == null || rate == null) null else (market.toBigDecimal() * rate.toBigDecimal()).toDouble()
        offerData.value = offer
        usdOfferData.value = coinUsdPrice?.takeIf { offer != null && it > 0 }?.let { offer!! / it }
    }

    fun publishAd(): LiveData<BaseResponse<AdPublishResponse>> {
        val buy = isBuy()
        val limit = maxMinPrice?.takeIf { it.isNotEmpty() }
        val exactList = exactData.value.orEmpty()
        val request = AdGiftCrdPublishRequest(
            trade_type = sideData.value!!, crypto_currency = cryptoData.value!!, currency = fiatData.value!!,
            max_price = limit.takeIf { buy }, min_price = limit.takeIf { !buy },
            payment_window_minutes = paymentTimeLimit.takeIf { buy },
            message = adMessage.orEmpty(), require_identification = allowNotify,
            max_amount = maxAmount.takeIf { exactList.isEmpty() }, min_amount = minAmount.takeIf { exactList.isEmpty() },
            payment_provider = providerData.value!!.code, tags = labelsData.value.orEmpty().map { it.key },
            discount_rate = rateData.value.toString(), exact_amounts = exactList.ifEmpty { null }
        )
        return requestLiveData {
            RetrofitClient.instance.advertisePublishApi.publishGiftCardAdvertisement(
                request, R.string.auth_face_challenge_before_operator_publish_ad
            )
        }
    }
}
