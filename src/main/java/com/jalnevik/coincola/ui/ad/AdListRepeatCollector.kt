/*
 * Ties trade type collection to the fragment's view lifecycle, so it runs only while that
 * lifecycle is at least the given state.
 */
package com.jalnevik.coincola.ui.ad

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope

class AdListRepeatCollector(
    private val owner: Fragment,
    private val state: Lifecycle.State,
    private val fragment: GeneralAdListFragment
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // repeatOnLifecycle cancels the block when the lifecycle drops below the state and
        // relaunches it when the state is reached again.
        owner.viewLifecycleOwner.lifecycle.repeatOnLifecycle(state) {
            AdListStateCollector(fragment).invoke(this)
        }
    }

}
