package com.jalnevik.coincola.utils

import java.util.Calendar
import java.util.TimeZone

/**
 * Local-time day arithmetic on millisecond timestamps, and the conversion to and from the UTC
 * midnights that MaterialDatePicker selects.
 */
object DateUtils {

    private fun calendar(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }

    @JvmStatic
    fun startOfDay(ms: Long): Long = calendar(ms).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @JvmStatic
    fun endOfDay(ms: Long): Long = calendar(startOfDay(ms)).apply {
        add(Calendar.DAY_OF_MONTH, 1)
    }.timeInMillis - 1

    @JvmStatic
    fun minusMonths(ms: Long, months: Int): Long = calendar(ms).apply { add(Calendar.MONTH, -months) }.timeInMillis

    @JvmStatic
    fun addDays(ms: Long, days: Int): Long = calendar(ms).apply { add(Calendar.DAY_OF_MONTH, days) }.timeInMillis

    /**
     * The picker's selection for the local day of ms: that date's midnight in UTC.
     */
    @JvmStatic
    fun toPickerSelection(ms: Long): Long {
        val local = calendar(ms)
        return Calendar.getInstance(UTC).apply {
            clear()
            set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
    }

    /**
     * The start of the local day that a picker selection (a UTC midnight) names.
     */
    @JvmStatic
    fun fromPickerSelection(utcMs: Long): Long = startOfDayIn(utcMs, TimeZone.getDefault())

    /**
     * Midnight, in zone, of the date that the UTC midnight utcMs names.
     */
    internal fun startOfDayIn(utcMs: Long, zone: TimeZone): Long {
        val utc = Calendar.getInstance(UTC).apply { timeInMillis = utcMs }
        return Calendar.getInstance(zone).apply {
            clear()
            set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
    }

    private val UTC = TimeZone.getTimeZone("UTC")

    /**
     * True when both fall on the same calendar day; false when either is null.
     */
    @JvmStatic
    fun dateEq(a: Long?, b: Long?): Boolean = a != null && b != null && startOfDay(a) == startOfDay(b)
}

private const val DAY_MS = 24 * 60 * 60 * 1000L

/**
 * The last millisecond, in Singapore time (UTC+8), of the date that this picker selection (a UTC
 * midnight) names.
 */
fun Long.toSingaporeTimeEnd(): Long =
    DateUtils.startOfDayIn(this, TimeZone.getTimeZone("Asia/Singapore")) + DAY_MS - 1

/** The picker's selection (a UTC midnight) for the local day of this time. */
fun Long.toUtcMillis(): Long = DateUtils.toPickerSelection(this)

fun Long.addDaysToTimestamp(days: Int): Long = DateUtils.addDays(this, days)
