/*
 * Handles edits to the maximum amount filter. An accepted value is stored in the view model. It
 * triggers a reload from page zero plus a filter tracking call only if the max input has focus. A
 * rejected value shows an invalid number message.
 */
package com.jalnevik.coincola.ui.ad

import android.text.Editable
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.GeneralFiltersBinding

class MaxAmountTextHandler(
    private val fragment: GeneralAdListFragment,
    private val filters: GeneralFiltersBinding
) : suspend (Editable?) -> Unit {

    override suspend operator fun invoke(editable: Editable?) {
        // A null editable is ignored.
        editable?.run {
            val str = toString()
            // Only a parsable value that is zero or negative is rejected
            if (str.toDoubleOrNull()?.let { it <= 0.0 } != true) {
                fragment.generalViewModel.setMaxAmount(str)
                // Without focus, the value is stored but no request or tracking happens.
                if (filters.maxAmountInput.hasFocus()) {
                    fragment.requestAdList(0, true)
                    fragment.trackAdFilter()
                }
            } else {
                fragment.show(fragment.getString(R.string.ad_filter_numerical_invalid))
            }
        }
    }

}
