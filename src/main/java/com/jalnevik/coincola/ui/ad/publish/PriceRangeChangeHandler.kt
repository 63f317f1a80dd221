package com.jalnevik.coincola.ui.ad.publish

import android.text.Editable

/**
 * 价格区间变更处理器 - 处理最高价输入变化
 */
class PriceRangeChangeHandler(private val activity: AdEditActivity) {
    public suspend operator fun invoke(editable: Editable?) {
        editable?.toString()?.let { text ->
            val inputMax = text.toDoubleOrNull()
            AdEditActivity.`access$setPriceValue`(activity, inputMax)
            AdEditActivity.`access$getViewModel`(activity).setPrice(inputMax)
            // The other bound comes from the view model's current range and is null when unset or
            // not numeric.
            val minPrice = AdEditActivity.`access$getViewModel`(activity).getPriceRange().getValue()?.toDoubleOrNull()
            AdEditActivity.`access$getViewModel`(activity).updatePriceRange(minPrice, inputMax)
            AdEditActivity.`access$refreshPublishState`(activity)
        }
    }
}
