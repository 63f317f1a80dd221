package com.jalnevik.coincola.model.config

/**
 * The payment window an ad may set, in minutes, from the platform config's payment deadlines:
 * per ad type (GENERAL ads read "otc", GIFT_CARD ads "gift_card") and fiat currency, one deadline
 * in seconds per payment method. The window runs from the shortest deadline to the longest; 0 when
 * the currency has none.
 */
class TradeConfig(private val local: LocalConfig) {

    private fun deadlines(adType: String?, currency: String?): List<Int> {
        val platform = local.platform ?: return emptyList()
        val byCurrency = if (adType == "GIFT_CARD") platform.gift_card else platform.otc
        return byCurrency?.get(currency)?.payment_deadline?.values?.filterNotNull() ?: emptyList()
    }

    fun maxPaymentTime(adType: String?, currency: String?): Int = (deadlines(adType, currency).maxOrNull() ?: 0) / 60

    fun minPaymentTime(adType: String?, currency: String?): Int = (deadlines(adType, currency).minOrNull() ?: 0) / 60
}
