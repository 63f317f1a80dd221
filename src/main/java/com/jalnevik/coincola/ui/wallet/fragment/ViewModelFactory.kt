/*
 * Supplies ViewModelProvider with a WithdrawViewModel built from the fragment's
 * otcMarketRepository.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalnevik.coincola.ui.wallet.vm.WithdrawViewModel

class ViewModelFactory(private val fragment: WithdrawFragment) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not consulted, so this factory suits only requests for WithdrawViewModel.
        return WithdrawViewModel(
            fragment.otcMarketRepository,
        ) as T
    }
}
