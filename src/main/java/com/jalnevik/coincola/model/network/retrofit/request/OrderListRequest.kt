/*
 * Holds the filter for an order-list query as a Parcelable. Its defaults are all currencies, all
 * types, and a range running from three months before the start of today to the end of today, with
 * both times taken when the object is built. Equality and hashing compare the two times through
 * DateUtils rather than as raw millis. The is*Default checks compare fields against fresh clock
 * readings taken at call time.
 */
package com.jalnevik.coincola.model.network.retrofit.request

import android.os.Parcelable
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.utils.DateUtils
import kotlinx.parcelize.Parcelize

@Parcelize
data class OrderListRequest(
    val cryptoCurrency: String = "ALL",
    val type: String = "ALL",
    val startTime: Long? = DateUtils.minusMonths(DateUtils.startOfDay(System.currentTimeMillis()),
            3),
    val endTime: Long? = DateUtils.endOfDay(System.currentTimeMillis()),
    val minAmount: String? = null,
    val maxAmount: String? = null,
) : Parcelable {
    // Times are compared through DateUtils.dateEq instead of by exact value.
    override fun equals(other: Any?): Boolean {
        return if (other is OrderListRequest) {
            // Two null times match through the explicit null check, whatever dateEq returns for
            // nulls. A null on only one side is decided by dateEq alone.
            cryptoCurrency == other.cryptoCurrency
                && type == other.type
                && (DateUtils.dateEq(startTime, other.startTime) || (startTime == null && other.startTime == null))
                && (DateUtils.dateEq(endTime, other.endTime) || (endTime == null && other.endTime == null))
                && minAmount == other.minAmount
                && maxAmount == other.maxAmount
        } else {
            false
        }
    }

    /**
     * Each time is hashed after DateUtils.startOfDay so that requests that equals accepts through
     * dateEq can share a hash; keep this mapping in step with equals. Null fields add 0 to the
     * multiply-by-31 fold.
     */
    override fun hashCode(): Int =
        (((((cryptoCurrency.hashCode() * 31 +
            type.hashCode()) * 31 +
            (startTime?.let { DateUtils.startOfDay(it) }?.hashCode() ?: 0)) * 31 +
            (endTime?.let { DateUtils.startOfDay(it) }?.hashCode() ?: 0)) * 31 +
            (minAmount?.hashCode() ?: 0)) * 31 +
            (maxAmount?.hashCode() ?: 0))

    /**
     * Renders as JSON, and falls back to an empty string when JsonUtils.toJson returns null.
     */
    override fun toString(): String = JsonUtils.toJson(this) ?: ""

    fun isDefault(): Boolean {
        // Unlike the constructor default, the start bound here is three months before the current
        // instant, not before the start of today. Both a null and an empty amount count as unset.
        return cryptoCurrency == "ALL" &&
            type == "ALL" &&
            minAmount.isNullOrEmpty() &&
            maxAmount.isNullOrEmpty() &&
            DateUtils.dateEq(startTime, DateUtils.minusMonths(System.currentTimeMillis(), 3)) &&
            DateUtils.dateEq(endTime, System.currentTimeMillis())
    }

    fun isAmountDefault(): Boolean {
        return minAmount.isNullOrEmpty() && maxAmount.isNullOrEmpty()
    }

    fun isDateDefault(): Boolean {
        return DateUtils.dateEq(startTime, DateUtils.minusMonths(System.currentTimeMillis(), 3)) &&
            DateUtils.dateEq(endTime, System.currentTimeMillis())
    }
}
