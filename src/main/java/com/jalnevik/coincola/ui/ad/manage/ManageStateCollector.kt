/*
 * Passes each filter state from the manage view model to FilterStateCollector, suspending while
 * that flow runs.
 */
package com.jalnevik.coincola.ui.ad.manage

import kotlinx.coroutines.CoroutineScope

class ManageStateCollector(private val fragment: AdPublishListFragment) {
    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.manageViewModel.filterFlow().collect(FilterStateCollector(fragment))
    }
}
