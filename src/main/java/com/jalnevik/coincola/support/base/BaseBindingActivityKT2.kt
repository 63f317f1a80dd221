package com.jalnevik.coincola.support.base

import android.os.Bundle
import androidx.viewbinding.ViewBinding

/**
 * Base class for activities using [binding]
 *
 * @param <VB> Generic type for the Activity binding to be inflated
 */

@Deprecated("")
abstract class BaseBindingActivityKT2<VB : ViewBinding> : BaseActivity() {
    private var _binding: VB? = null

    val binding: VB?
        get() = _binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _binding = inflateActivityBinding(this, layoutInflater)
        setContentView(binding!!.root)

    }

    override fun onDestroy() {
        // Cleared before super.onDestroy; anything reading binding afterwards gets null and must
        // check for it.
        _binding = null
        super.onDestroy()
    }

}
