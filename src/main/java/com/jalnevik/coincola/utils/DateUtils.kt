package com.jalnevik.coincola.utils

import java.util.Calendar

/**
 * Local-time day arithmetic on millisecond timestamps.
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

    /**
     * True when both fall on the same calendar day; false when either is null.
     */
    @JvmStatic
    fun dateEq(a: Long?, b: Long?): Boolean = a != null && b != null && startOfDay(a) == startOfDay(b)
}
