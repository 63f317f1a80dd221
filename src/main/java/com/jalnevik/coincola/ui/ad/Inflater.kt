package com.jalnevik.coincola.ui.ad

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalnevik.coincola.databinding.FramgentGiftCardAdListBinding

object Inflater {
    fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
        attachToParent: Boolean
    ): FramgentGiftCardAdListBinding {
        // When attachToParent is true, the inflated root is added to container immediately.
        return FramgentGiftCardAdListBinding.inflate(inflater, container, attachToParent)
    }
}
