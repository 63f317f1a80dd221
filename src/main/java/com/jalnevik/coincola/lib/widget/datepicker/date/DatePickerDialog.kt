/*
 * Builds a dialog with two stacked date pickers whose dates start from the fragment arguments and
 * are written back to them on OK, so a reopened dialog shows the last picked range. The start
 * picker's change listener keeps the end picker's earliest day equal to the start day, which pulls
 * the end forward whenever the start passes it. The setters write into the same arguments, so they
 * take effect only after newInstance and before the dialog is built.
 */
package com.jalnevik.coincola.lib.widget.datepicker.date

import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.jalnevik.coincola.R
import java.util.Calendar

/**
 * Picks a date range in two framework [DatePicker]s, the start above the end. The end cannot be set before the start,
 * and neither after [setMaxDate]. OK hands both days to the listener. The dates live in the arguments.
 */
class DatePickerDialog : DialogFragment() {

    fun interface OnDateSetListener {
        fun onDateSet(
            view: DatePickerDialog,
            year: Int, monthOfYear: Int, dayOfMonth: Int,
            yearEnd: Int, monthOfYearEnd: Int, dayOfMonthEnd: Int
        )
    }

    /**
     * Set only by newInstance and held in this instance, not in the arguments; when it is null, OK
     * still stores the dates but tells no one.
     */
    private var listener: OnDateSetListener? = null

    /**
     * requireArguments throws until newInstance has set the arguments; the value is read only in
     * onCreateDialog, so a call after the dialog is built changes nothing on screen.
     */
    fun setMaxDate(calendar: Calendar) = requireArguments().putLong(KEY_MAX, calendar.timeInMillis)

    /**
     * On: the pickers show month calendars, which mark today and the picked day; off: compact spinners.
     */
    fun setAutoHighlight(autoHighlight: Boolean) = requireArguments().putBoolean(KEY_HIGHLIGHT, autoHighlight)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val context = requireContext()
        // An unset flag reads as false, so the spinner style is the default.
        val style = if (args.getBoolean(KEY_HIGHLIGHT)) R.style.DatePickerCalendar else R.style.DatePickerSpinner
        val startPicker = DatePicker(context, null, 0, style)
        val endPicker = DatePicker(context, null, 0, style)
        // The limits are set after the dates: they move a date outside them to the nearest end.
        endPicker.updateDate(args.getInt(KEY_YEAR_END), args.getInt(KEY_MONTH_END), args.getInt(KEY_DAY_END))
        // The listener fires on later changes of the start, not for this initial date; each change
        // moves the end's earliest day, which pulls an earlier end date up to the new start.
        startPicker.init(args.getInt(KEY_YEAR), args.getInt(KEY_MONTH), args.getInt(KEY_DAY)) { _, y, m, d ->
            endPicker.minDate = startOfDay(y, m, d)
        }
        if (args.containsKey(KEY_MAX)) {
            startPicker.maxDate = args.getLong(KEY_MAX)
            endPicker.maxDate = args.getLong(KEY_MAX)
        }
        // Covers the initial start date, which the listener above never reports; it runs after the
        // maximum is set, so a start clamped to the maximum is the end's limit too.
        endPicker.minDate = startOfDay(startPicker.year, startPicker.month, startPicker.dayOfMonth)

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(R.string.picker_start_date))
            addView(startPicker)
            addView(label(R.string.picker_end_date))
            addView(endPicker)
        }
        return AlertDialog.Builder(context)
            .setView(ScrollView(context).apply { addView(content) })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                startPicker.clearFocus()
                endPicker.clearFocus()
                // Saved back into the arguments so the next dialog built from them opens on this
                // range.
                args.putInt(KEY_YEAR, startPicker.year)
                args.putInt(KEY_MONTH, startPicker.month)
                args.putInt(KEY_DAY, startPicker.dayOfMonth)
                args.putInt(KEY_YEAR_END, endPicker.year)
                args.putInt(KEY_MONTH_END, endPicker.month)
                args.putInt(KEY_DAY_END, endPicker.dayOfMonth)
                listener?.onDateSet(
                    this, startPicker.year, startPicker.month, startPicker.dayOfMonth,
                    endPicker.year, endPicker.month, endPicker.dayOfMonth
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun label(text: Int) = TextView(requireContext()).apply {
        setText(text)
        // 16dp in pixels, e.g. 32 at density 2; with no bottom padding each label sits right above
        // its picker.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, 0)
    }

    /**
     * clear() zeroes the time fields, giving local midnight of that day, so the start day itself
     * stays pickable as the end.
     */
    private fun startOfDay(year: Int, month: Int, day: Int): Long =
        Calendar.getInstance().apply { clear(); set(year, month, day) }.timeInMillis

    companion object {
        private const val KEY_YEAR = "year"
        private const val KEY_MONTH = "month"
        private const val KEY_DAY = "day"
        private const val KEY_YEAR_END = "year_end"
        private const val KEY_MONTH_END = "month_end"
        private const val KEY_DAY_END = "day_end"
        private const val KEY_MAX = "max_date"
        private const val KEY_HIGHLIGHT = "auto_highlight"

        /**
         * Months count from 0, as in [Calendar].
         */
        @JvmStatic
        fun newInstance(
            listener: OnDateSetListener,
            year: Int, monthOfYear: Int, dayOfMonth: Int,
            yearEnd: Int, monthOfYearEnd: Int, dayOfMonthEnd: Int
        ): DatePickerDialog {
            val dialog = DatePickerDialog()
            dialog.listener = listener
            dialog.arguments = Bundle().apply {
                putInt(KEY_YEAR, year)
                putInt(KEY_MONTH, monthOfYear)
                putInt(KEY_DAY, dayOfMonth)
                putInt(KEY_YEAR_END, yearEnd)
                putInt(KEY_MONTH_END, monthOfYearEnd)
                putInt(KEY_DAY_END, dayOfMonthEnd)
            }
            return dialog
        }
    }
}
