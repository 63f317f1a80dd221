/*
 * Describes one network option for a token. Jackson reads it from JSON through the snake_case
 * names in the annotations, and it is passed between Android components as a Parcelable. The
 * Parcel constructor reads fields strictly in the order writeToParcel writes them. Reordering or
 * adding a field on only one side shifts every later read.
 */
package com.jalnevik.coincola.bean.config

import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonProperty

data class NetWorkConfig(
    @JsonProperty("token_type")
    val tokenType: String,
    @JsonProperty("chain_name")
    val chainName: String?,
    @JsonProperty("address_tag")
    val addressTag: Boolean,
    @JsonProperty("tag_name")
    val tagName: String?,
    @JsonProperty("is_default")
    val isDefault: Boolean,
    @JsonProperty("not_support_contract_tips")
    val notSupportContractTips: Boolean?,
    @JsonProperty("contract_address")
    val contractAddress: String?,
    @JsonProperty("address_explorer")
    val addressExplorer: String,
    @JsonProperty("tx_explorer")
    val txExplorer: String,
    val precision: Int,
    @JsonProperty("deposit_least")
    val depositLeast: String,
    @JsonProperty("deposit_confirm")
    val depositConfirm: Int,
    @JsonProperty("withdraw_least")
    val withdrawLeast: String,
    /**
     * 提币手续费
     */
    @JsonProperty("withdraw_fee")
    val withdrawFee: String
) : Parcelable {
    /**
     * Non-null String fields are asserted with !!, so a parcel not produced by writeToParcel can
     * throw here. Booleans come back from 0/1 ints.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readInt() != 0,
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tokenType)
        parcel.writeString(chainName)
        parcel.writeInt(if (addressTag) 1 else 0)
        parcel.writeString(tagName)
        parcel.writeInt(if (isDefault) 1 else 0)
        // The inner writeInt(1) runs first as a presence marker, and the lambda returns the value
        // for the outer writeInt. So true writes 1,1, false writes 1,0, and null writes a single
        // 0, mirroring the two-step read in the constructor.
        parcel.writeInt(notSupportContractTips?.let {
            parcel.writeInt(1)
            if (it) 1 else 0
        } ?: 0)
        parcel.writeString(contractAddress)
        parcel.writeString(addressExplorer)
        parcel.writeString(txExplorer)
        parcel.writeInt(precision)
        parcel.writeString(depositLeast)
        parcel.writeInt(depositConfirm)
        parcel.writeString(withdrawLeast)
        parcel.writeString(withdrawFee)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NetWorkConfig> {
        override fun createFromParcel(parcel: Parcel): NetWorkConfig {
            return NetWorkConfig(parcel)
        }

        override fun newArray(size: Int): Array<NetWorkConfig?> {
            return arrayOfNulls(size)
        }
    }
}
