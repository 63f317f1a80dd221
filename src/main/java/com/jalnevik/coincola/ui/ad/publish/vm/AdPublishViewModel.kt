/*
 * Holds the state of the ad edit form for one of the user's own ads. setAdDetail must run first:
 * it fills the form from the loaded ad and starts the market price fetch, and ad() and every
 * accessor built on it throw until then. The chosen lists and the price outputs live in LiveData
 * for the screens to watch, while plain fields hold the typed values. editAdvertisement reads both
 * to build the request.
 */
package com.jalnevik.coincola.ui.ad.publish.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.advertise.GiftCardTagBean
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.request.AdGeneralPublishRequest
import com.jalnevik.coincola.model.network.retrofit.request.AdGiftCrdPublishRequest
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdPublishResponse
import com.jalnevik.coincola.model.repository.require
import com.jalnevik.coincola.model.repository.requestLiveData
import com.jalnevik.coincola.ui.ad.publish.PublishToggleCoroutine
import java.math.BigDecimal
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * One of the user's own ads being edited: the ad as loaded, and the form's values over it (margin
 * or rate, limits, payment methods or provider and tags, country, payment window, message). The
 * coin's market price is fetched when the ad is set, and the offer follows it and the margin or
 * rate. editAdvertisement sends the form; toggleStatus takes the ad offline or puts it back online.
 */
class AdPublishViewModel : PublishViewModel() {

    private val detail = MutableLiveData<AdvertiseDetailBean>()
    private val country = MutableLiveData<String>()
    private val payments = MutableLiveData<List<PaymentProvider>>(emptyList())
    private val provider = MutableLiveData<PaymentProvider>()
    private val tags = MutableLiveData<ArrayList<GiftCardTagBean>>(ArrayList())
    private val exact = MutableLiveData<ArrayList<String>>(ArrayList())
    private val marketPrice = MutableLiveData<String>()
    private val offer = MutableLiveData<Double?>()
    private val offerPerUsd = MutableLiveData<Double?>()
    /**
     * The five gift-card tags the form offers; setAdDetail keeps only those of the ad's tags that
     * appear here.
     */
    private val tagChoices = MutableLiveData(arrayListOf(
        tag("PHYSICAL_CARD", R.string.otc_gift_card_tag_physical_card),
        tag("E_CODES", R.string.otc_gift_card_tag_electronic_card),
        tag("RECEIPT_REQUIRED", R.string.otc_gift_card_tag_receipt_required),
        tag("RECEIPT_OPTIONAL", R.string.otc_gift_card_tag_receipt_optional),
        tag("CASH_ONLY", R.string.otc_gift_card_tag_cash_only)
    ))

    private var margin: Double? = null
    private var rate: Double? = null
    private var minAmount: String? = null
    private var maxAmount: String? = null
    /**
     * The max price of a BUY ad or the min price of a SELL ad, as set by setAdDetail and
     * setMaxMinPrice.
     */
    private var maxMinPrice: String? = null
    private var paymentTimeLimit: String? = null
    private var message: String? = null
    private var requireIdentification = false
    /**
     * The coin's price in USD, used only to turn the offer into fiat per USD.
     */
    private var coinUsdPrice: Double? = null

    /**
     * The name is resolved from the application context when the choices are built, and the
     * resource id is kept as well.
     */
    private fun tag(key: String, nameResId: Int) = GiftCardTagBean(key, Utils.getContext().getString(nameResId), nameResId)

    /**
     * Throws a NullPointerException when no ad has been set.
     */
    private fun ad() = detail.value!!

    fun adDetail(): LiveData<AdvertiseDetailBean> = detail
    fun countryCode(): LiveData<String> = country
    fun selectedPayments(): LiveData<List<PaymentProvider>> = payments
    fun selectedProvider(): LiveData<PaymentProvider> = provider
    fun allTags(): LiveData<ArrayList<GiftCardTagBean>> = tagChoices
    fun selectedTags(): LiveData<ArrayList<GiftCardTagBean>> = tags
    fun exactAmounts(): LiveData<ArrayList<String>> = exact
    /** The coin's market price in the ad's fiat. */
    fun adPrice(): LiveData<String> = marketPrice
    /** The ad's price: the market price with the margin (general) or times the rate (gift card). */
    fun yourOffer(): LiveData<Double?> = offer
    /** How much of the fiat the ad's price asks for one USD. */
    fun usdRate(): LiveData<Double?> = offerPerUsd

    fun advertisementType(): String = ad().advertisement_type
    fun tradeType(): String = ad().trade_type
    fun currency(): String = ad().currency
    fun isBuy(): Boolean = tradeType() == "BUY"
    fun margin(): Double? = margin
    fun rate(): Double? = rate
    fun minAmount(): String? = minAmount
    fun maxAmount(): String? = maxAmount
    fun paymentTimeLimit(): String? = paymentTimeLimit
    fun message(): String? = message

    /** Takes the ad's values into the form and fetches the coin's market price in its fiat. */
    fun setAdDetail(ad: AdvertiseDetailBean) {
        detail.value = ad
        // A null country code keeps the country set before.
        ad.country_code?.let { country.value = it }
        val providers = ad.payment_providers.orEmpty().map { PaymentProvider(it.key, it.name, it.abbreviated_name, it.getChannel()) }
        payments.value = providers
        // Only a gift-card ad gets a single provider, its first one; with no providers the
        // previous choice stays.
        providers.firstOrNull()?.takeIf { ad.advertisement_type == "GIFT_CARD" }?.let { provider.value = it }
        // Tags are matched by key against the five choices, so unknown keys are dropped and the
        // order follows the choices.
        tags.value = ArrayList(tagChoices.value!!.filter { it.key in ad.tags.orEmpty() })
        exact.value = ArrayList(ad.exact_amounts.orEmpty().map { it.toString() })
        // A value that does not parse as a number becomes null.
        margin = ad.margin?.toDoubleOrNull()
        rate = ad.discount_rate?.toDoubleOrNull()
        minAmount = ad.min_amount?.toPlainString()
        maxAmount = ad.max_amount?.toPlainString()
        maxMinPrice = (if (ad.trade_type == "BUY") ad.max_price else ad.min_price)?.toPlainString()
        paymentTimeLimit = ad.payment_window_minutes?.toString()
        message = ad.message
        // A null flag counts as false.
        requireIdentification = ad.require_identification == true
        viewModelScope.launch {
            val api = RetrofitClient.instance.advertisePublishApi
            // Both calls sit in one runCatching, so any failure is swallowed, and if the USD call
            // fails the fiat price is not fetched. Setting the market price does not compute an
            // offer by itself; recalculate works only once the price is there.
            runCatching {
                coinUsdPrice = api.getCryptoCurrencyPrice(ad.crypto_currency, "USD").require().price?.toDoubleOrNull()
                marketPrice.value = api.getCryptoCurrencyPrice(ad.crypto_currency, ad.currency).require().price
            }
        }
    }

    /** The offer from the market price and the margin (general, percent) or the rate (gift card), worked out in decimals. */
    fun calculateYourOffer(price: Double, factor: Double?) {
        val value = factor?.let {
            // A gift card multiplies by the rate, a general ad by one plus the margin percent.
            // Margin 5 gives 1.05, so a price of 100 gives 105.0, while rate 0.9 gives 90.0.
            val times = if (advertisementType() == "GIFT_CARD") it.toBigDecimal() else BigDecimal.ONE + it.toBigDecimal().movePointLeft(2)
            (price.toBigDecimal() * times).toDouble()
        }
        offer.value = value
        // Fiat per USD is the offer divided by the coin's USD price, so 105 over 20 gives 5.25. It
        // is null when there is no offer or the USD price is missing or not above zero.
        offerPerUsd.value = coinUsdPrice?.takeIf { value != null && it > 0 }?.let { value!! / it }
    }

    private fun recalculate(factor: Double?) {
        // Does nothing until the market price has arrived and parses as a number.
        marketPrice.value?.toDoubleOrNull()?.let { calculateYourOffer(it, factor) }
    }

    fun setMargin(value: Double?) {
        margin = value
        recalculate(value)
    }

    /**
     * A null margin counts as 0. The step is capped at 150 for NGN and 100 otherwise, so 99.5 plus
     * 1 gives 100. The floor of -50 and these caps match MinMaxPriceCalculator's band of half to
     * double (two and a half for NGN) the market price.
     */
    fun increaseMargin() = setMargin(((margin ?: 0.0) + 1).coerceAtMost(if (currency() == "NGN") 150.0 else 100.0))

    fun decreaseMargin() = setMargin(((margin ?: 0.0) - 1).coerceAtLeast(-50.0))

    fun setRate(value: Double?) {
        rate = value
        recalculate(value)
    }

    fun setCountryCode(code: String) {
        country.value = code
    }

    fun setSelectedPayments(list: List<PaymentProvider>) {
        payments.value = list
    }

    fun removePayment(item: PaymentProvider) {
        // Compared by code, so a different instance of the same provider is also removed.
        payments.value = payments.value.orEmpty().filter { it.code != item.code }
    }

    fun setSelectedProvider(item: PaymentProvider) {
        provider.value = item
    }

    fun setSelectedTags(list: List<GiftCardTagBean>) {
        tags.value = ArrayList(list)
    }

    fun removeTag(item: GiftCardTagBean) {
        tags.value = ArrayList(tags.value.orEmpty().filter { it.key != item.key })
    }

    fun setExactAmounts(list: List<String>) {
        exact.value = ArrayList(list)
    }

    fun removeExactAmount(item: String) {
        // Every entry equal to item is removed, duplicates included.
        exact.value = ArrayList(exact.value.orEmpty().filter { it != item })
    }

    fun setMinAmount(value: String) {
        minAmount = value
    }

    fun setMaxAmount(value: String) {
        maxAmount = value
    }

    /** The max price limit of a BUY ad, the min price limit of a SELL ad. */
    fun setMaxMinPrice(value: String) {
        maxMinPrice = value
    }

    fun setPaymentTimeLimit(value: String) {
        paymentTimeLimit = value
    }

    fun setMessage(value: String) {
        message = value
    }

    fun setRequireIdentification(value: Boolean) {
        requireIdentification = value
    }

    /** Sends the form as the ad's new values (a gift-card ad through its own endpoint). */
    fun editAdvertisement(): LiveData<BaseResponse<AdPublishResponse>> {
        val ad = ad()
        val buy = isBuy()
        // An empty limit is sent as null, the same as none.
        val limit = maxMinPrice?.takeIf { it.isNotEmpty() }
        // The payment window is sent only for BUY ads; SELL ads send null.
        val window = paymentTimeLimit.takeIf { buy }
        val api = RetrofitClient.instance.advertisePublishApi
        if (ad.advertisement_type == "GIFT_CARD") {
            val exactList = exact.value.orEmpty()
            // Exact amounts replace the range: min and max are sent only when the list is empty,
            // and an empty list is sent as null. A missing provider or rate is sent as an empty
            // string.
            val request = AdGiftCrdPublishRequest(
                trade_type = ad.trade_type, crypto_currency = ad.crypto_currency, currency = ad.currency,
                max_price = limit.takeIf { buy }, min_price = limit.takeIf { !buy }, payment_window_minutes = window,
                message = message.orEmpty(), require_identification = requireIdentification,
                max_amount = maxAmount.takeIf { exactList.isEmpty() }, min_amount = minAmount.takeIf { exactList.isEmpty() },
                payment_provider = provider.value?.code.orEmpty(), tags = tags.value.orEmpty().map { it.key },
                discount_rate = rate?.toString().orEmpty(), exact_amounts = exactList.ifEmpty { null }
            )
            return requestLiveData { api.editGiftCardAdvertisement(ad.id, request) }
        }
        // A general ad sends null amounts and a null margin as empty strings; the country comes
        // from the form, then from the loaded ad.
        val request = AdGeneralPublishRequest(
            trade_type = ad.trade_type, crypto_currency = ad.crypto_currency, currency = ad.currency,
            max_price = limit.takeIf { buy }, min_price = limit.takeIf { !buy }, payment_window_minutes = window,
            message = message.orEmpty(), max_amount = maxAmount.orEmpty(), min_amount = minAmount.orEmpty(),
            country_code = country.value ?: ad.country_code.orEmpty(),
            payment_providers = payments.value.orEmpty().map { it.code }.toTypedArray(),
            margin = margin?.toString().orEmpty(), require_identification = requireIdentification
        )
        return requestLiveData { api.editAdvertisement(ad.id, request.toMap()) }
    }

    /** Takes an ACTIVE ad offline, puts any other back online; gives the action taken. */
    suspend fun toggleStatus(id: String?, status: String): String {
        val action = Ref.ObjectRef<String>()
        // The status, a holder for the action and the ad id go to PublishToggleCoroutine, and the
        // action is read back from the holder afterwards. getOrThrow rethrows a failed result, so
        // nothing is returned then. A null id throws before any call is made.
        coroutineScope { PublishToggleCoroutine(status, action, id!!)(this) }.getOrThrow()
        return action.element
    }
}
