/*
 * Runs the fragment's state collector tied to the host fragment's view lifecycle.
 */
package com.jalnevik.coincola.ui.ad.manage

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

class InitViewCollector(
    private val hostFragment: Fragment,
    private val state: Lifecycle.State,
    private val listFragment: AdPublishListFragment,
) {

    suspend operator fun invoke() {
        // The block restarts each time the view reaches state and is cancelled when it drops
        // below, and this call suspends until the lifecycle is destroyed.
        hostFragment.viewLifecycleOwner.lifecycle.repeatOnLifecycle(
            state,
            { ManageStateCollector(listFragment)(this) }
        )
    }
}
