/*
 * Runs SecondFlowCollector each time the fragment's view lifecycle reaches the given state, and
 * cancels it when the lifecycle drops below that state.
 */
package com.jalnevik.coincola.ui.ad

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

class SecondFlowRepeatLauncher(
    private val fragment: Fragment,
    private val state: Lifecycle.State,
    private val giftFragment: GiftCardAdListFragment,
) {
    /**
     * Suspends until the view lifecycle is destroyed.
     */
    suspend fun launch() {
        fragment.viewLifecycleOwner.lifecycle.repeatOnLifecycle(state) {
            SecondFlowCollector(
                giftFragment
            ).collectSecondFlow()
        }
    }
}
