/*
 * Builds a bottom sheet whose rows addChannel appends one by one, stacked top to bottom in a
 * vertical LinearLayout that becomes the content at construction.
 */
package com.jalnevik.coincola.lib.share

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The bottom sheet of share targets (copy link, system share, messengers …); each row dismisses the sheet and runs
 * its action.
 */
class ShareDialog(context: Context) : BottomSheetDialog(context) {

    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        setContentView(rows)
    }

    fun addChannel(label: CharSequence, action: Runnable): ShareDialog {
        // Converts dp to pixels for the current screen. At density 2.0, 56dp gives 112px rows and
        // 16dp gives 32px side padding.
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, context.resources.displayMetrics)
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics)
        rows.addView(TextView(context).apply {
            text = label
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding.toInt(), 0, padding.toInt(), 0)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setOnClickListener {
                // The sheet is dismissed before the action runs.
                dismiss()
                action.run()
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height.toInt()))
        // Returns this, so calls can be chained.
        return this
    }
}
