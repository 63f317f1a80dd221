/*
 * Holds precision and step settings for limit and market trading. Jackson maps the snake_case JSON
 * keys onto the fields, and Android can pass the object between components as a Parcelable.
 * writeToParcel and createFromParcel must stay in step: five ints, then three doubles, in
 * declaration order.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty

data class TradingPrecision(
    @JsonProperty("limit_price") val limitPrice: Int,
    @JsonProperty("limit_qty") val limitQty: Int,
    @JsonProperty("limit_amount") val limitAmount: Int,
    @JsonProperty("market_amount") val marketAmount: Int,
    @JsonProperty("market_qty") val marketQty: Int,
    @JsonProperty("price_step_value") val priceStepValue: Double,
    @JsonProperty("qty_step_value") val qtyStepValue: Double,
    @JsonProperty("amount_step_value") val amountStepValue: Double
) : Parcelable {

    /**
     * The write order is the parcel format. createFromParcel reads by position, so reordering or
     * adding a field here without the same change there shifts every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(limitPrice)
        parcel.writeInt(limitQty)
        parcel.writeInt(limitAmount)
        parcel.writeInt(marketAmount)
        parcel.writeInt(marketQty)
        parcel.writeDouble(priceStepValue)
        parcel.writeDouble(qtyStepValue)
        parcel.writeDouble(amountStepValue)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through a static field named CREATOR, and naming the companion
     * object CREATOR provides it.
     */
    companion object CREATOR : Parcelable.Creator<TradingPrecision> {
        override fun createFromParcel(parcel: Parcel): TradingPrecision {
            return TradingPrecision(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<TradingPrecision?> {
            return arrayOfNulls(size)
        }
    }
}
