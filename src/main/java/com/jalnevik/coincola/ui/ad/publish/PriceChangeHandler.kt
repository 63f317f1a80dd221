/*
 * Saves the typed price text as the view model's max amount, then sets the gift max error from it
 * and refreshes the submit state.
 */
package com.jalnevik.coincola.ui.ad.publish

import android.text.Editable
import com.jalnevik.coincola.databinding.AdEditBinding

/**
 * 广告价格变更处理器
 */
class PriceChangeHandler(
    private val activity: AdEditActivity,
    private val binding: AdEditBinding
) {
    public suspend operator fun invoke(editable: Editable?) {
        editable?.toString()?.let { priceText ->
            activity.getPublishViewModel().setMaxAmount(priceText)
            val newPrice = priceText.toDoubleOrNull()
            val minPrice = binding.etMinAmount.text.toString().toDoubleOrNull()
            // With activity.minPrice at 10, an input of 5 is an error; non-numeric input skips
            // this check.
            val belowMinimum = newPrice != null && newPrice < activity.minPrice
            if (belowMinimum) {
                activity.setGiftMaxError(true)
            } else {
                // An empty or unparsable field also sets the error; 20 against a min field of 15
                // clears it.
                activity.setGiftMaxError(!(minPrice != null && newPrice != null && minPrice <= newPrice))
            }
            activity.updateSubmitState()
        }
    }
}
