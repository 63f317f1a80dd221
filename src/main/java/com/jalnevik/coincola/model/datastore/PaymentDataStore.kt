package com.jalnevik.coincola.model.datastore

import com.fasterxml.jackson.core.type.TypeReference
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient

/**
 * The payment providers last loaded per scene and language, and the crypto currencies of gift-card
 * ads.
 */
object PaymentDataStore {

    private val store by preferencesStore("payment_cache")

    private const val CRYPTO_CURRENCIES = "gift_card_crypto_currencies"

    /**
     * The cached providers, empty when none are cached.
     */
    suspend fun getPaymentProviders(scene: String, language: String): List<PaymentProvider> =
        store.readJson("${scene}_$language", object : TypeReference<List<PaymentProvider>>() {}) ?: emptyList()

    suspend fun savePaymentProviders(scene: String, language: String, providers: List<PaymentProvider>) {
        store.writeJson("${scene}_$language", providers)
    }

    /**
     * The crypto currencies gift-card ads trade, fresh from the server and kept for when it cannot be
     * reached; null when neither has them.
     */
    suspend fun getCryptoCurrencies(): ArrayList<String>? {
        val fresh = RetrofitClient.instance.execute {
            RetrofitClient.instance.advertiseApi.getSupportedCryptoCurrency("OTC_GIFT_CARD")
        }?.getOrNull()?.takeIf { it.success }?.data?.crypto_currencies?.map { it.code }
        if (fresh != null) {
            store.writeJson(CRYPTO_CURRENCIES, fresh)
            return ArrayList(fresh)
        }
        return store.readJson(CRYPTO_CURRENCIES, object : TypeReference<ArrayList<String>>() {})
    }
}
