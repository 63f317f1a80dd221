package com.jalnevik.coincola.utils

import android.text.SpannableStringBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal

/**
 * What the forms accept: passwords, e-mails, numbers, pasted addresses, amount fields and the
 * amounts they show.
 */
@RunWith(RobolectricTestRunner::class)
class InputRulesTest {

    @Test
    fun validatesPasswordsEmailsNumbersAndAddresses() {
        assertFalse(InputValidator.isInvalidPassword("abc123"))
        listOf("ab12", "abcdefgh", "12345678", "abc 1234", "abc1234中", "a1".repeat(11))
            .forEach { assertTrue(it, InputValidator.isInvalidPassword(it)) }
        assertTrue(InputValidator.isEmailValid("a.b@mail.example"))
        assertFalse(InputValidator.isEmailValid("a.b@"))
        assertTrue(InputValidator.isNumeric("0.0125"))
        assertFalse(InputValidator.isNumeric("--"))
        assertEquals("0xabc", InputValidator.sanitizeAddress(" 0x\u200Babc\n"))
    }

    @Test
    fun numberFilterKeepsOnlyNumbersOfTheScale() {
        fun typed(filter: NumberValueFilter, text: String, add: String): CharSequence? =
            filter.filter(add, 0, add.length, SpannableStringBuilder(text), text.length, text.length)

        val amount = NumberValueFilter().setScale(2)
        assertNull(typed(amount, "12.3", "4"))
        assertEquals("", typed(amount, "12.34", "5"))
        assertEquals("", typed(amount, "1", "-"))
        assertEquals("", typed(NumberValueFilter(false, false), "12", "."))
        assertNull(typed(NumberValueFilter(true, true), "", "-"))
        assertEquals("", typed(NumberValueFilter(true, true), "-1", "-"))
    }

    @Test
    fun amountsShowTwoDecimalsRoundedAsAsked() {
        assertEquals("10.01", AmountFormatter.format(BigDecimal("10.001"), true))
        assertEquals("10", AmountFormatter.format(BigDecimal("10.009"), false))
        assertEquals("95", AmountFormatter.format(100.0 * 0.95, false))
        assertEquals("", AmountFormatter.format(null, false))
    }
}
