/*
 * Collects the view model's asset flow and hands each value to an AssetCollector built for the
 * same fragment.
 */
package com.jalnevik.coincola.ui.ad

import kotlinx.coroutines.CoroutineScope

class AdListEventCollector(
    private val fragment: GeneralAdListFragment
) : suspend CoroutineScope.() -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        fragment.generalViewModel.assetFlow().collect(AssetCollector(fragment))
    }

}
