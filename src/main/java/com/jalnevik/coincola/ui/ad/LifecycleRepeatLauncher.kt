/*
 * Runs AdListEventCollector each time the fragment's view lifecycle reaches minActiveState,
 * cancelling it whenever the state drops below that.
 */
package com.jalnevik.coincola.ui.ad

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

suspend fun LifecycleRepeatLauncher(fragment: Fragment, minActiveState:Lifecycle.State, adListFragment: GeneralAdListFragment){
    fragment.viewLifecycleOwner.lifecycle.repeatOnLifecycle(minActiveState) {
        AdListEventCollector(adListFragment)
    }
}
