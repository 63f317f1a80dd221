package com.jalnevik.coincola.support.base

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.viewbinding.ViewBinding

@SuppressLint("Registered")
@Deprecated("")
abstract class BaseBindingActivityKT<VB : ViewBinding> : BaseActivity() {
    /**
     * getBinding throws if called before onCreate assigns this.
     */
    private lateinit var _binding: VB

    fun getBinding(): VB {
        return _binding
    }

    /** The binding as a property, as the screens read it; getBinding() stays for the callers that call it. */
    val binding: VB
        @JvmName("requireBinding") get() = _binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated after super.onCreate so locale and font scale are already applied;
        // setContentView also attaches ActivityContentHelper.
        _binding = inflateActivityBinding(this, layoutInflater)

        //自动调用setContentView
        setContentView(_binding.root)


    }

}
