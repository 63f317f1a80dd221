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

abstract class BaseBindingFragmentDelegate<VB : ViewBinding> : BaseFragment() {
    private var _binding: VB? = null

    abstract val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> VB

    val binding: VB?
        get() = _binding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = bindingInflater(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        // After this, binding is null until the next onCreateView, so view callbacks must not
        // outlive the view.
        _binding = null
        super.onDestroyView()
    }
}
