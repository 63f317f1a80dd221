package com.jalnevik.coincola.ui.ad.publish

import android.text.Editable

/**
 * 价格区间变更处理器 - 处理最高价输入变化
 */
class PriceRangeChangeHandler(private val activity: AdEditActivity) {
    public suspend operator fun invoke(editable: Editable?) {
        editable?.toString()?.let { text ->
            val inputMax = text.toDoubleOrNull()
            activity.getPublishViewModel().setMaxAmount(text)
            // The other bound comes from the view model's current min and is null when unset or
            // not numeric.
            val minPrice = activity.getPublishViewModel().minAmount()?.toDoubleOrNull()
            activity.setGeneralMaxError(minPrice != null && inputMax != null && inputMax <= minPrice)
            activity.updateSubmitState()
        }
    }
}
