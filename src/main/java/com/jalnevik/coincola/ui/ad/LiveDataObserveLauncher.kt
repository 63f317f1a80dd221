/*
 * Restarts LiveDataCollector each time the fragment's view lifecycle reaches minActiveState and
 * cancels it below that state, so values bind only to a live view.
 */
package com.jalnevik.coincola.ui.ad

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

suspend fun LiveDataObserveLauncher(fragment: Fragment, minActiveState:Lifecycle.State, adListFragment: GeneralAdListFragment){
    fragment.viewLifecycleOwner.lifecycle.repeatOnLifecycle(minActiveState) {
        LiveDataCollector(adListFragment)
    }
}
