/*
 * Inflates the gift card ad list layout into its generated view binding.
 */
package com.jalnevik.coincola.ui.ad

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalnevik.coincola.databinding.FragmentGiftCardAdListBinding

object Inflater {
    /**
     * A true attachToParent adds the inflated root to container at once.
     */
    fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
        attachToParent: Boolean
    ): FragmentGiftCardAdListBinding {
        return FragmentGiftCardAdListBinding.inflate(inflater, container, attachToParent)
    }
}
