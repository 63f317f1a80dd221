/*
 * Checks that each market data bean reads alike from a positional JSON array and from a named
 * object through JsonUtils.mapper. readBoth compares the two beans by their serialized JSON rather
 * than by equals, so beans without equals still compare. One field of each bean is then checked
 * against the input.
 */
package com.jalnevik.coincola.bean.exchange

import com.jalnevik.coincola.support.JsonUtils
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

class MarketDataDeserializersTest {

    /**
     * Reads T from its array form and its object form, checks both give the same bean, returns it.
     */
    private inline fun <reified T> readBoth(array: String, obj: String): T {
        val fromArray = JsonUtils.mapper.readValue(array, T::class.java)
        val fromObject = JsonUtils.mapper.readValue(obj, T::class.java)
        assertEquals(JsonUtils.mapper.writeValueAsString(fromObject), JsonUtils.mapper.writeValueAsString(fromArray))
        return fromArray
    }

    @Test
    fun arrayAndObjectFormsReadAlike() {
        // The array positions follow the object's field order: timestamp, open, high, low, close,
        // volume.
        val candle = readBoth<CandlestickBean>(
            """[1600000000000,"1.0","1.2","0.9","1.1","50"]""",
            """{"timestamp":1600000000000,"open":"1.0","high":"1.2","low":"0.9","close":"1.1","volume":"50"}"""
        )
        assertEquals("1.2", candle.high)
        val entry = readBoth<OrderBookEntry>("""["0.5","12"]""", """{"price":"0.5","volume":"12"}""")
        assertEquals("12", entry.volume)
        val ticker = readBoth<TickerBean>(
            """["BTC_USDT","100","2.5",0.01,1,"110","90"]""",
            """{"symbol":"BTC_USDT","price":"100","volume":"2.5","price_change_percent":0.01,"price_change":1,"high_price":"110","low_price":"90"}"""
        )
        // The ticker's third array entry and the object's volume field both land in totalVolume as
        // BigDecimal 2.5.
        assertEquals(BigDecimal("2.5"), ticker.totalVolume)
        val trade = readBoth<TradeBean>(
            """["1.5","2",1600000000000,"BUY"]""",
            """{"price":"1.5","volume":"2","timestamp":1600000000000,"side":"BUY"}"""
        )
        assertEquals("BUY", trade.side)
    }
}
