/*
 * Gives every subclass the same bottom sheet look by applying CustomBottomSheetDialogTheme with
 * STYLE_NORMAL in onCreate.
 */
package com.jalnevik.coincola.view.dialog

import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jalnevik.coincola.R

open class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }
}
