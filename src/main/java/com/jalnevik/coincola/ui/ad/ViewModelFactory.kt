package com.jalnevik.coincola.ui.ad

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalnevik.coincola.ui.ad.viewmodel.GiftCardViewModel

class ViewModelFactory constructor(private val fragment: GiftCardAdListFragment) :
    ViewModelProvider.Factory {
    /**
     * Returns a GiftCardViewModel for any modelClass, so callers must request only that type.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return GiftCardViewModel(fragment.otcMarketRepository) as T
    }

}
