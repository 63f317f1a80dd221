package com.jalnevik.coincola.support.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

/**
 * Base class for fragments using [binding]
 *
 * @param <VB> Generic type for the Fragment binding to be inflated
 */

abstract class BaseBindingFragmentKT<VB : ViewBinding> : BaseFragment() {
    private var _binding: VB? = null

    val binding: VB?
        get() = _binding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Uses the fragment's own layoutInflater rather than the inflater argument; attachToParent
        // is false since the fragment manager adds the root.
        _binding = inflateFragmentBinding(this, layoutInflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
