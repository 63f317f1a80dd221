package com.jalnevik.coincola.utils

import com.jalnevik.coincola.bean.otc.advertise.AdvertisementType
import com.jalnevik.coincola.bean.otc.advertise.OnLineAdvertisementType
import com.jalnevik.coincola.bean.wallet.AssetType

/**
 * Maps the advertisement type a list shows (BUY/SELL) to the trade_type of its ads (ONLINE_BUY/ONLINE_SELL)
 * and back, and an account's asset type to the trade type code of its transfer endpoints.
 */
object TradeTypeConverter {

    /**
     * The trade type code of the OTC account; every other account has 0.
     */
    const val TRADE_TYPE_OTC = 1

    @JvmStatic
    fun advertisementType2TradeType(adType: String?): String = when (adType) {
        AdvertisementType.SELL -> OnLineAdvertisementType.ONLINE_SELL
        else -> OnLineAdvertisementType.ONLINE_BUY
    }

    /**
     * ONLINE_SELL (the advertiser sells) is a SELL ad; anything else a BUY ad.
     */
    @JvmStatic
    fun tradeType2AdvertisementType(tradeType: String?): String = when (tradeType) {
        OnLineAdvertisementType.ONLINE_SELL -> AdvertisementType.SELL
        else -> AdvertisementType.BUY
    }

    /**
     * A trade_type as the side it names: ONLINE_BUY/ONLINE_SELL as BUY/SELL, BUY/SELL as they are.
     */
    @JvmStatic
    fun convert(tradeType: String?): String = tradeType?.removePrefix("ONLINE_") ?: AdvertisementType.BUY

    @JvmStatic
    fun toTradeType(assetType: String?): Int = if (assetType == AssetType.OTC) TRADE_TYPE_OTC else 0
}
