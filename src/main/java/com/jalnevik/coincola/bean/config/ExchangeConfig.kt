/*
 * Holds the quote currencies, the trading pairs for each quote, and SymbolConfig details for each
 * pair, and parcels them field by field. Both maps are written as an entry count followed by
 * key/value pairs, and they are read back into LinkedHashMaps so entry order is kept. The read
 * side must mirror the write side exactly, including whatever SymbolConfig writes for itself.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty
import kotlinx.parcelize.parcelableCreator

// 交易对配置实体类
data class ExchangeConfig(
    val quotes: List<String>, // 计价币种列表
    @JsonProperty("quote_symbols")
    val quoteSymbols: Map<String, List<String>>, // 计价币 → 交易对列表
    val symbols: Map<String, SymbolConfig> // 交易对详情
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // 写入 quotes 列表
        dest.writeStringList(quotes)

        // 写入 quoteSymbols 映射
        dest.writeInt(quoteSymbols.size)
        quoteSymbols.forEach { (key, value) ->
            dest.writeString(key)
            dest.writeStringList(value)
        }

        // 写入 symbols 映射
        dest.writeInt(symbols.size)
        symbols.forEach { (key, value) ->
            dest.writeString(key)
            value.writeToParcel(dest, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<ExchangeConfig> {
        override fun createFromParcel(parcel: Parcel): ExchangeConfig {
            // None of the fields is nullable, so no presence flags are written, and quotes is the
            // first field on both sides.
            val quotes = parcel.createStringArrayList()!!

            val quoteSymbolsSize = parcel.readInt()
            val quoteSymbols = LinkedHashMap<String, List<String>>(quoteSymbolsSize)
            repeat(quoteSymbolsSize) {
                quoteSymbols[parcel.readString()!!] = parcel.createStringArrayList()!!
            }

            val symbolsSize = parcel.readInt()
            val symbols = LinkedHashMap<String, SymbolConfig>(symbolsSize)
            repeat(symbolsSize) {
                // parcelableCreator looks up SymbolConfig's creator, which must consume exactly
                // what value.writeToParcel wrote, or every later entry is misread.
                symbols[parcel.readString()!!] = parcelableCreator<SymbolConfig>().createFromParcel(parcel)
            }

            return ExchangeConfig(quotes, quoteSymbols, symbols)
        }

        override fun newArray(size: Int) = arrayOfNulls<ExchangeConfig>(size)
    }
}
