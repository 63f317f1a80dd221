/*
 * Inflates the withdraw screen's generated view binding through one shared entry point.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalnevik.coincola.databinding.WalletWithdrawBinding

internal object BindingInflater {
    fun inflateBinding(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        attachToParent: Boolean
    ): WalletWithdrawBinding {
        // With attachToParent false the root is inflated but not added to parent.
        return WalletWithdrawBinding.inflate(inflater, parent, attachToParent)
    }
}
