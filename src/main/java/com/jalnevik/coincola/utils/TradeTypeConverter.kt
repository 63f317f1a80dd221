package com.jalnevik.coincola.utils

import com.jalnevik.coincola.bean.otc.advertise.AdvertisementType
import com.jalnevik.coincola.bean.otc.advertise.OnLineAdvertisementType

/**
 * Maps the advertisement type a list shows (BUY/SELL) to the trade_type of its ads (ONLINE_BUY/ONLINE_SELL).
 */
object TradeTypeConverter {

    @JvmStatic
    fun advertisementType2TradeType(adType: String?): String = when (adType) {
        AdvertisementType.SELL -> OnLineAdvertisementType.ONLINE_SELL
        else -> OnLineAdvertisementType.ONLINE_BUY
    }
}
