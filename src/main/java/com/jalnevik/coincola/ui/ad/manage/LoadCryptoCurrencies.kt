/*
 * Loads crypto currency names through the view model and turns any exception into a failed Result.
 */
package com.jalnevik.coincola.ui.ad.manage

class LoadCryptoCurrencies(private val fragment: AdPublishListFragment) {
    suspend operator fun invoke()
    : Result<List<String>> = runCatching { fragment.manageViewModel.loadCryptoCurrencies() }
}
