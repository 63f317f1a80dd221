/*
 * Holds the filter for a transfer-history query on one account type as a Parcelable. Its defaults
 * are all transfer types, currencies and statuses, a start three months before the start of today,
 * and no end bound. Equality and hashing go through DateUtils for the two times. The default
 * checks read the clock when they are called.
 */
package com.jalnevik.coincola.model.network.retrofit.request

import android.os.Parcelable
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.utils.DateUtils
import kotlinx.parcelize.Parcelize

@Parcelize
data class TransferHistoryRequest(
    val accountType: String,
    val transferType: String = "ALL",
    val cryptoCurrency: String = "ALL",
    val transferStatus: String = "ALL",
    val from: Long = DateUtils.minusMonths(DateUtils.startOfDay(System.currentTimeMillis()), 3),
    val to: Long? = null
) : Parcelable {
    // Times are compared through DateUtils.dateEq instead of by exact value.
    override fun equals(other: Any?): Boolean {
        return if (other is TransferHistoryRequest) {
            // from is non-null, so it goes straight to dateEq. A null to on both sides matches
            // through the explicit check.
            cryptoCurrency == other.cryptoCurrency &&
                accountType == other.accountType &&
                transferType == other.transferType &&
                transferStatus == other.transferStatus &&
                DateUtils.dateEq(from, other.from) &&
                (DateUtils.dateEq(to, other.to) || (to == null && other.to == null))
        } else {
            false
        }
    }

    /**
     * Both times are hashed through DateUtils.startOfDay to line up with the dateEq comparison in
     * equals; an absent to adds 0.
     */
    override fun hashCode(): Int =
        (((((accountType.hashCode() * 31 +
            transferType.hashCode()) * 31 +
            cryptoCurrency.hashCode()) * 31 +
            transferStatus.hashCode()) * 31 +
            DateUtils.startOfDay(from).hashCode()) * 31 +
            (to?.let { DateUtils.startOfDay(it).hashCode() } ?: 0))

    fun isDateDefault(): Boolean {
        // A null to counts as the default open end, as does a to that dateEq matches against now.
        return DateUtils.dateEq(from, DateUtils.minusMonths(System.currentTimeMillis(), 3)) &&
            (to == null || DateUtils.dateEq(to, System.currentTimeMillis()))
    }

    fun isDefault(): Boolean {
        // accountType has no default and is not checked, so a request for any account can count as
        // default.
        return cryptoCurrency == "ALL" &&
            transferType == "ALL" &&
            transferStatus == "ALL" &&
            DateUtils.dateEq(from, DateUtils.minusMonths(System.currentTimeMillis(), 3)) &&
            (to == null || DateUtils.dateEq(to, System.currentTimeMillis()))
    }

    override fun toString(): String = JsonUtils.toJson(this) ?: ""
}
