package com.jalnevik.coincola.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class TradeTypeConverterTest {

    @Test
    fun mapsAdTypesTradeTypesAndAccounts() {
        assertEquals("ONLINE_SELL", TradeTypeConverter.advertisementType2TradeType("SELL"))
        assertEquals("ONLINE_BUY", TradeTypeConverter.advertisementType2TradeType("BUY"))
        assertEquals("SELL", TradeTypeConverter.tradeType2AdvertisementType("ONLINE_SELL"))
        assertEquals("BUY", TradeTypeConverter.tradeType2AdvertisementType("ONLINE_BUY"))
        assertEquals("BUY", TradeTypeConverter.tradeType2AdvertisementType(null))
        assertEquals(1, TradeTypeConverter.toTradeType("OTC"))
        assertEquals(0, TradeTypeConverter.toTradeType("EXCHANGE"))
    }
}
