/*
 * Creates the ad management view model from the fragment's payment type and page status.
 */
package com.jalnevik.coincola.ui.ad.manage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalnevik.coincola.ui.ad.viewmodel.AdManageViewModel

class ViewModelFactory(private val fragment: AdPublishListFragment) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, so every request yields an AdManageViewModel.
        return AdManageViewModel(fragment.adPaymentType, fragment.pageStatus) as T
    }
}
