package com.jalnevik.coincola.lib.widget.datepicker.date

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.DatePicker
import java.util.Calendar

/**
 * Picks one day in a framework [DatePicker]. It is a framework [DialogFragment], shown with the activity's
 * `getFragmentManager()`. The listener gets the picked day as both the start and the end of the range.
 * The dates live in the arguments, so a reopened dialog shows the last picked day.
 */
@Suppress("DEPRECATION")
class DayPickerDialog : DialogFragment() {

    fun interface OnDateSetListener {
        fun onDateSet(
            view: DayPickerDialog,
            year: Int, monthOfYear: Int, dayOfMonth: Int,
            yearEnd: Int, monthOfYearEnd: Int, dayOfMonthEnd: Int
        )
    }

    private var listener: OnDateSetListener? = null

    private val args: Bundle
        get() = arguments

    /**
     * The earliest day that can be picked, in force while [setDateRangeLimited] is on.
     */
    fun setMinDate(calendar: Calendar) = args.putLong(KEY_MIN, calendar.timeInMillis)

    /**
     * The latest day that can be picked, in force while [setDateRangeLimited] is on.
     */
    fun setMaxDate(calendar: Calendar) = args.putLong(KEY_MAX, calendar.timeInMillis)

    fun setDateRangeLimited(limited: Boolean) = args.putBoolean(KEY_LIMITED, limited)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val picker = DatePicker(activity)
        picker.updateDate(args.getInt(KEY_YEAR), args.getInt(KEY_MONTH), args.getInt(KEY_DAY))
        // Set after the date: the limits move a date outside them to the nearest end.
        if (args.getBoolean(KEY_LIMITED)) {
            if (args.containsKey(KEY_MAX)) picker.maxDate = args.getLong(KEY_MAX)
            if (args.containsKey(KEY_MIN)) {
                val min = Calendar.getInstance().apply { timeInMillis = args.getLong(KEY_MIN) }
                picker.minDate = Calendar.getInstance().apply {
                    clear()
                    set(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DAY_OF_MONTH))
                }.timeInMillis
            }
        }
        return AlertDialog.Builder(activity)
            .setView(picker)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                picker.clearFocus()
                args.putInt(KEY_YEAR, picker.year)
                args.putInt(KEY_MONTH, picker.month)
                args.putInt(KEY_DAY, picker.dayOfMonth)
                listener?.onDateSet(
                    this, picker.year, picker.month, picker.dayOfMonth,
                    picker.year, picker.month, picker.dayOfMonth
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val KEY_YEAR = "year"
        private const val KEY_MONTH = "month"
        private const val KEY_DAY = "day"
        private const val KEY_MIN = "min_date"
        private const val KEY_MAX = "max_date"
        private const val KEY_LIMITED = "date_range_limited"

        /**
         * [monthOfYear] counts from 0, as in [Calendar].
         */
        @JvmStatic
        fun newInstance(listener: OnDateSetListener, year: Int, monthOfYear: Int, dayOfMonth: Int): DayPickerDialog {
            val dialog = DayPickerDialog()
            dialog.listener = listener
            dialog.arguments = Bundle().apply {
                putInt(KEY_YEAR, year)
                putInt(KEY_MONTH, monthOfYear)
                putInt(KEY_DAY, dayOfMonth)
            }
            return dialog
        }
    }
}
