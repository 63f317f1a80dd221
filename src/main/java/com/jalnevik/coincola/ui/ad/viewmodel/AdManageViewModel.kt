package com.jalnevik.coincola.ui.ad.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.model.config.AppConfig2
import com.jalnevik.coincola.model.repository.wallet.AssetDataStore
import com.jalnevik.coincola.utils.ConfigRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import java.math.BigDecimal

/**
 * The filters of one "my ads" page: crypto currency and ad side ("ALL" = any), fiat currency
 * ("ALL_CURRENCY" = any), on top of the page's payment type (GENERAL or GIFT_CARD).
 */
data class ManageUiState(val cryptoCurrency: String, val currency: String, val adType: String)

/**
 * What republishing an ad would meet: nothing in the way (InitialState), a balance that can't
 * cover the ad's least trade (BelowThreshold), or a least amount under the platform's (ErrorState).
 */
sealed class AdBalanceCheckResult {
    object InitialState : AdBalanceCheckResult()
    class BelowThreshold(val balance: String) : AdBalanceCheckResult()
    object ErrorState : AdBalanceCheckResult()
}

class AdManageViewModel(private val adPaymentType: String, private val pageStatus: String) : ViewModel() {

    private val adType = MutableLiveData(ALL)
    private val paymentType = MutableLiveData(adPaymentType)
    private val cryptoCurrency = MutableLiveData(ALL)
    private val currency = MutableLiveData(ALL_CURRENCY)
    private val state = MutableStateFlow(ManageUiState(ALL, ALL_CURRENCY, ALL))

    fun getAdTypeLiveData(): LiveData<String> = adType
    fun getPaymentTypeLiveData(): LiveData<String> = paymentType
    fun getCryptoCurrencyLiveData(): LiveData<String> = cryptoCurrency

    /** The fiat currency filter; null when any currency goes. */
    fun currency(): String? = currency.value?.takeIf { it != ALL_CURRENCY }

    /** The payment type, as the events name the page. */
    fun pageSource(): String? = paymentType.value

    fun selectAdType(type: String) = update(adType, type)
    fun selectCryptoCurrency(code: String) = update(cryptoCurrency, code)
    fun updateCurrency(code: String) = update(currency, code)

    fun reset() {
        adType.value = ALL
        cryptoCurrency.value = ALL
        currency.value = ALL_CURRENCY
        publish()
    }

    fun isFiltered(): Boolean = state.value != ManageUiState(ALL, ALL_CURRENCY, ALL)

    /** The filters each time they change after collection starts. */
    fun filterFlow(): Flow<ManageUiState> = state.drop(1)

    suspend fun loadCryptoCurrencies(): List<String> =
        ConfigRepository.getCryptoCurrencies(if (adPaymentType == "GIFT_CARD") "OTC_GIFT_CARD" else "OTC_GENERAL")

    /**
     * A SELL ad needs crypto to sell: the OTC balance must cover the ad's least amount at its
     * price. Any ad needs a least amount no lower than the platform's for its type and currency.
     */
    suspend fun checkBalance(bean: MyAdvertisementItemBean): AdBalanceCheckResult {
        if (bean.type == "SELL") {
            val asset = AssetDataStore().fetchAssets().accounts.orEmpty().firstOrNull { it.cryptoCurrency == bean.crypto_currency }
            val balance = BigDecimal(asset?.available ?: "0")
            if (balance.multiply(bean.price) < bean.min_amount) return AdBalanceCheckResult.BelowThreshold(balance.toPlainString())
        }
        val least = AppConfig2.getMinAmount(bean.advertisement_type, bean.currency).toBigDecimal()
        return if (bean.min_amount < least) AdBalanceCheckResult.ErrorState else AdBalanceCheckResult.InitialState
    }

    private fun update(data: MutableLiveData<String>, value: String) {
        data.value = value
        publish()
    }

    private fun publish() {
        state.value = ManageUiState(cryptoCurrency.value ?: ALL, currency.value ?: ALL_CURRENCY, adType.value ?: ALL)
    }

    private companion object {
        const val ALL = "ALL"
        const val ALL_CURRENCY = "ALL_CURRENCY"
    }
}
