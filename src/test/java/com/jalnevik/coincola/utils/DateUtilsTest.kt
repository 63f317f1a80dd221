package com.jalnevik.coincola.utils

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * In New York (UTC-5 in January), where local days and UTC days differ.
 */
class DateUtilsTest {

    private val saved = TimeZone.getDefault()
    private val local = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)
    private val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @Before
    fun setZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        local.timeZone = TimeZone.getDefault()
    }

    @After
    fun restoreZone() = TimeZone.setDefault(saved)

    @Test
    fun dayBoundsAreLocal() {
        val ms = local.parse("2024-01-15 22:30:00.000")!!.time
        assertEquals("2024-01-15 00:00:00.000", local.format(DateUtils.startOfDay(ms)))
        assertEquals("2024-01-15 23:59:59.999", local.format(DateUtils.endOfDay(ms)))
        assertTrue(DateUtils.dateEq(ms, DateUtils.startOfDay(ms)))
        assertFalse(DateUtils.dateEq(ms, DateUtils.endOfDay(ms) + 1))
        assertFalse(DateUtils.dateEq(ms, null))
        assertEquals("2023-10-15 22:30:00.000", local.format(DateUtils.minusMonths(ms, 3)))
    }

    @Test
    fun pickerSelectionsAreUtcMidnightsOfTheLocalDate() {
        // 22:30 in New York is already the 16th in UTC; the picker must still show the 15th.
        val ms = local.parse("2024-01-15 22:30:00.000")!!.time
        val selection = DateUtils.toPickerSelection(ms)
        assertEquals("2024-01-15 00:00:00.000", utc.format(selection))
        assertEquals("2024-01-15 00:00:00.000", local.format(DateUtils.fromPickerSelection(selection)))
        assertEquals("2024-01-15 15:59:59.999", utc.format(selection.toSingaporeTimeEnd()))
    }
}
