package com.jalnevik.coincola.model.config

import com.jalnevik.coincola.bean.config.NetWorkConfig
import com.jalnevik.coincola.bean.config.RemoteConfigBean
import com.jalnevik.coincola.bean.config.SymbolConfig
import com.jalnevik.coincola.bean.config.TokenType
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.support.JsonUtils
import java.io.File
import java.math.BigDecimal

/**
 * The remote config (GET asset-info) as last saved to fileName; empty until load succeeds.
 * The wallet part lists the coins of each account and their networks (chains); the exchange part
 * the spot symbols by quote currency and each symbol's precisions. onLoaded runs after each
 * successful load.
 */
class RemoteConfig(private val onLoaded: () -> Unit = {}) {

    val fileName = "remote_config.json"

    @Volatile
    var bean: RemoteConfigBean? = null
        private set

    fun load(file: File) {
        try {
            bean = JsonUtils.mapper.readValue(file, RemoteConfigBean::class.java)
        } catch (e: Exception) {
            Logger.e("cc-config", "load %s failed: %s", file.name, e.message)
            return
        }
        onLoaded()
    }

    /**
     * The coin's icon from the wallet config, or "" when the coin is unknown.
     */
    fun getIconUrl(coin: String?): String = bean?.wallet?.coins?.get(coin)?.icon ?: ""

    // ---- wallet: the coins of each account ----

    /**
     * The coins the OTC account holds; these can also be moved to and from the exchange account.
     */
    fun getOtcSymbols(): List<String> = bean?.wallet?.otc ?: emptyList()

    /**
     * The coins the exchange account holds; these can also be moved to and from the OTC account.
     */
    fun getExchangeSymbols(): List<String> = bean?.wallet?.exchange ?: emptyList()

    // ---- wallet: the networks of a coin ----

    private fun network(coin: String?, tokenType: String?): NetWorkConfig? =
        bean?.wallet?.coins?.get(coin)?.networks?.firstOrNull { it.tokenType == tokenType }

    /**
     * The coin's networks in config order; a network without a chain name shows its token type.
     */
    fun getTokenTypes(coin: String?): List<TokenType> =
        bean?.wallet?.coins?.get(coin)?.networks?.map {
            TokenType(it.tokenType, it.chainName ?: it.tokenType, it.isDefault)
        } ?: emptyList()

    /**
     * Whether addresses on this network take a tag (memo) beside the address.
     */
    fun hasTag(coin: String?, tokenType: String?): Boolean = network(coin, tokenType)?.addressTag == true

    /**
     * The network's name for the address tag (e.g. "Memo"), or null when none is configured.
     */
    fun getTagName(coin: String?, tokenType: String?): String? = network(coin, tokenType)?.tagName

    /**
     * The least amount a deposit on this network must reach, or "0" for an unknown network.
     */
    fun getMinDeposit(coin: String?, tokenType: String?): String = network(coin, tokenType)?.depositLeast ?: "0"

    /**
     * The smallest amount the network's precision can express, e.g. "0.00000001" at 8 decimals.
     */
    fun getMinDepositUnit(coin: String?, tokenType: String?): String =
        BigDecimal.ONE.movePointLeft(getDecimalScale(coin, tokenType)).toPlainString()

    /**
     * The block confirmations a deposit needs before it is credited.
     */
    fun getConfirmations(coin: String?, tokenType: String?): Int = network(coin, tokenType)?.depositConfirm ?: 0

    fun isContractUnsupported(coin: String?, tokenType: String?): Boolean =
        network(coin, tokenType)?.notSupportContractTips == true

    /**
     * The decimals an amount on this network may have: the network's precision, else the coin's.
     */
    fun getDecimalScale(coin: String?, tokenType: String?): Int =
        network(coin, tokenType)?.precision ?: bean?.wallet?.coins?.get(coin)?.precision ?: 0

    /**
     * The least amount a withdrawal on this network must reach.
     */
    fun getWithdrawNote(coin: String?, tokenType: String?): String = network(coin, tokenType)?.withdrawLeast ?: "0"

    /**
     * The explorer prefix a transaction id is appended to.
     */
    fun getTxExplorerUrl(coin: String?, tokenType: String?): String = network(coin, tokenType)?.txExplorer ?: ""

    // ---- exchange: symbols and quotes ----

    /**
     * The quote currencies of the spot market, in config order.
     */
    fun getSpotQuotes(): List<String> = bean?.exchangeMarket?.quotes ?: emptyList()

    /**
     * The spot symbols ("BTC_USDT") of one quote currency, or of all quotes in quote order when
     * quote is null.
     */
    fun getSymbols(quote: String? = null): List<String> {
        val market = bean?.exchangeMarket ?: return emptyList()
        return if (quote == null) {
            market.quotes.flatMap { market.quoteSymbols[it] ?: emptyList() }
        } else {
            market.quoteSymbols[quote] ?: emptyList()
        }
    }

    /**
     * The symbols that support margin trading, of one quote or of all.
     */
    fun getMarginSymbols(quote: String? = null): List<String> =
        getSymbols(quote).filter { symbol(it)?.marginSupport == true }

    /**
     * The quote currencies that have at least one margin symbol.
     */
    fun getMarginQuotes(): List<String> = getSpotQuotes().filter { getMarginSymbols(it).isNotEmpty() }

    // ---- exchange: a symbol's precisions ----

    private fun symbol(symbol: String?): SymbolConfig? = bean?.exchangeMarket?.symbols?.get(symbol)

    /**
     * The decimals of a price.
     */
    fun getPriceScale(symbol: String?): Int = symbol(symbol)?.tradingPrecision?.limitPrice ?: 0

    /**
     * The step the price buttons add or take.
     */
    fun getPriceStep(symbol: String?): Double = symbol(symbol)?.tradingPrecision?.priceStepValue ?: 0.0

    /**
     * The decimals of a base-currency quantity; a market order has its own.
     */
    fun getQtyScale(symbol: String?, orderType: String?): Int {
        val precision = symbol(symbol)?.tradingPrecision ?: return 0
        return if (orderType == "MARKET") precision.marketQty else precision.limitQty
    }

    /**
     * The decimals of a quote-currency amount; a market order has its own.
     */
    fun getAmountScale(symbol: String?, orderType: String?): Int {
        val precision = symbol(symbol)?.tradingPrecision ?: return 0
        return if (orderType == "MARKET") precision.marketAmount else precision.limitAmount
    }

    /**
     * The price decimals the order book can be merged to, finest first as configured.
     */
    fun getDepthPrecisions(symbol: String?): List<Int> = symbol(symbol)?.depthPricePrecision ?: emptyList()

    /**
     * The order types the symbol takes ("LIMIT", "MARKET", ...).
     */
    fun getOrderTypes(symbol: String?): List<String> = symbol(symbol)?.orderType ?: emptyList()
}
