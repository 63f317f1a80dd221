/*
 * Holds one crypto asset's balances as decimal strings, keyed by its currency code. Lock and
 * unlock move amounts between available and holds in place. getTotal adds the two, and the
 * Parcelable methods write and read all seven fields in constructor order.
 */
package com.jalnevik.coincola.bean.wallet

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.repository.wallet.IAsset

import java.math.BigDecimal

data class AssetItemBean(
    var name: String? = null,
    @JsonProperty("currency") var cryptoCurrency: String,
    var available: String = "0",
    var holds: String = "0",
    var usdBalance: String? = null,
    var fiatBalance: String? = null,
    var fiat: String? = null
) : IAsset, Parcelable {

    @JsonIgnore
    fun getIconUrl(): String {
        return AppConfig.instance.getCurrencyConfig().getIconUrl(cryptoCurrency)
    }

    override fun getKey(): String {
        return cryptoCurrency
    }

    @JsonIgnore
    fun getTotal(): BigDecimal? {
        // Parses both strings as BigDecimal: available "1.5" and holds "0.25" give 1.75, while any
        // value that fails to parse yields 0.0000 rather than null.
        return try {
            BigDecimal(available).add(BigDecimal(holds))
        } catch (e: Exception) {
            BigDecimal("0.0000")
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * 锁定
     * @param lockItem
     */
    override fun lock(lockItem: LockItemBean) {
        // Items for another currency are ignored, so the same lock item can be offered to every
        // asset.
        if (!TextUtils.equals(lockItem.crypto_currency, cryptoCurrency)) {
            return
        }
        val lock = lockItem.lock
        val available = BigDecimal(this.available)
        // Moves the amount only when available covers it: available 10, holds 2 and lock 3 give
        // available 7 and holds 5, while lock 12 leaves both unchanged and only logs a warning.
        if (available.compareTo(lock) >= 0) {
            val newHolds = BigDecimal(this.holds).add(lock)
            this.available = available.subtract(lock).toPlainString() //更新余额
            this.holds = newHolds.toPlainString() //更新冻结
        } else {
            Logger.w(
                "cc-wallet", "Lock error:" + lock.toPlainString(),
                "must be less than ${this.available}"
            )
        }
    }

    /**
     * 解锁
     * @param lockItem
     */
    override fun unlocked(lockItem: LockItemBean) {
        if (!TextUtils.equals(lockItem.crypto_currency, cryptoCurrency)) {
            return
        }
        val lock = lockItem.lock
        val holds = BigDecimal(this.holds)
        // Reverse of lock, guarded by holds: with holds 5 and lock 3, 3 goes back to available and
        // holds becomes 2.
        if (holds.compareTo(lock) >= 0) {
            this.available = BigDecimal(available).add(lock).toPlainString() //更新余额
            this.holds = holds.subtract(lock).toPlainString() //更新冻结
        } else {
            Logger.w(
                "cc-wallet", "Unlocked error :" + lock.toPlainString() + ", "
                        + "must be less than ${this.holds}"
            )
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(cryptoCurrency)
        dest.writeString(available)
        dest.writeString(holds)
        dest.writeString(usdBalance)
        dest.writeString(fiatBalance)
        dest.writeString(fiat)
    }

    companion object CREATOR : Parcelable.Creator<AssetItemBean> {
        override fun createFromParcel(parcel: Parcel): AssetItemBean {
            // Reads the fields in the order writeToParcel wrote them; cryptoCurrency, available
            // and holds are asserted non-null, so a null there throws.
            return AssetItemBean(
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<AssetItemBean?> {
            return arrayOfNulls(size)
        }
    }

}
