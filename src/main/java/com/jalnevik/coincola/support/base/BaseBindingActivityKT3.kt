package com.jalnevik.coincola.support.base

import android.os.Bundle
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding

/**
 * Base class for activities using [binding]
 *
 * @param <VB> Generic type for the Activity binding to be inflated
 */

abstract class BaseBindingActivityKT3<VB : ViewBinding> : BaseActivity() {
    private var _binding: VB? = null

    /**
     * Supplied by the subclass, typically a generated binding's inflate method; called once in
     * onCreate.
     */
    abstract val bindingInflater: (LayoutInflater) -> VB

    val binding: VB?
        get() = _binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _binding = bindingInflater(layoutInflater)
        setContentView(binding!!.root)

    }

    override fun onDestroy() {
        _binding = null
        super.onDestroy()
    }

}
