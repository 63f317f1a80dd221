/*
 * Holds one wallet transfer record parsed from JSON, with Jackson mapping the address_tag key onto
 * tag, and lets it pass between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel must handle the fields in the same sequence, so adding, removing or reordering a
 * property means changing both together.
 */
package com.jalnevik.coincola.bean.wallet

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty

data class TransferHistoryItemBean(
    val id: String, //转账记录ID
    val transfer_type: String, //转账记录类型
    val status: String, //状态
    val created: Long, //发起时间
    val updated: Long, //更新时间
    val crypto_currency: String, //币种
    val crypto_currency_network: String?, //链名称
    val quantity: String, //数量
    val txid: String?,
    val fee: String?,//转账费用
    val sender_id: String?,//转账发起方ID
    val receiver_id: String?,//转账接收方ID
    val address: String, //地址
    @JsonProperty("address_tag") val tag: String?,//地址标签
    val token_type:String = "NONE",//默认为NONE
    val confirmations:Int?,//确认数
    val remark: String?, //备注
    val review_waiting_reason:String?,//待审核原因
    val transfer_failed_reason:String?,//失败原因
    val review_waiting_reason_message:String?,//待审核原因说明
    val transfer_failed_reason_message:String?,//失败原因说明
) : Parcelable {
    /**
     * Rebuilds the bean by reading values in the order writeToParcel wrote them. The !! reads
     * match properties declared non-null, while nullable ones take null straight from readString.
     * One read out of step would shift every later field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        // 先读是否存在的标记，为0时表示为空
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(transfer_type)
        parcel.writeString(status)
        parcel.writeLong(created)
        parcel.writeLong(updated)
        parcel.writeString(crypto_currency)
        parcel.writeString(crypto_currency_network)
        parcel.writeString(quantity)
        parcel.writeString(txid)
        parcel.writeString(fee)
        parcel.writeString(sender_id)
        parcel.writeString(receiver_id)
        parcel.writeString(address)
        parcel.writeString(tag)
        parcel.writeString(token_type)
        val confirmations = this.confirmations
        // Int has no null slot, so a presence flag is written first. For null it writes only 0,
        // and for 3 it writes 1 and then 3. The constructor reads the count only when the flag is
        // nonzero.
        if (confirmations == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(confirmations)
        }
        parcel.writeString(remark)
        parcel.writeString(review_waiting_reason)
        parcel.writeString(transfer_failed_reason)
        parcel.writeString(review_waiting_reason_message)
        parcel.writeString(transfer_failed_reason_message)
    }

    /**
     * Returns 0 because the written contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static CREATOR field to rebuild parcelled objects, and this named
     * companion supplies it.
     */
    companion object CREATOR : Parcelable.Creator<TransferHistoryItemBean> {
        override fun createFromParcel(parcel: Parcel): TransferHistoryItemBean {
            return TransferHistoryItemBean(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<TransferHistoryItemBean?> {
            return arrayOfNulls(size)
        }
    }

}
