package com.jalnevik.coincola.ui.ad.publish

import android.text.Editable
import databinding.AdEditBinding

/**
 * 广告价格变更处理器
 */
class PriceChangeHandler(
    private val activity: AdEditActivity,
    private val binding: AdEditBinding
) {
    public suspend operator fun invoke(editable: Editable?) {
        editable?.toString()?.let { priceText ->
            AdEditActivity.`access$getViewModel`(activity).setPriceText(priceText)
            // Empty or non-numeric text gives null, which never counts as below the bound and
            // always leaves the range invalid.
            val newPrice = priceText.toDoubleOrNull()
            val minPrice = binding.priceEdit.getText().toString().toDoubleOrNull()
            val belowMinimum = newPrice != null && newPrice < AdEditActivity.`access$getMaxPrice`(activity)
            AdEditActivity.`access$setBelowMinimum`(activity, belowMinimum)
            // Being below the bound forces the range invalid. Otherwise the range is valid only
            // when both fields parse and the other field does not exceed the new price.
            if (belowMinimum) {
                AdEditActivity.`access$setRangeValid`(activity, false)
            } else {
                AdEditActivity.`access$setRangeValid`(activity, minPrice != null && newPrice != null && minPrice <= newPrice)
            }
            AdEditActivity.`access$refreshPublishState`(activity)
        }
    }
}
