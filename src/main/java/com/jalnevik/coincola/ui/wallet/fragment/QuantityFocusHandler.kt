/*
 * Applies the amount handler's focus rule to quantityTextWatcher: it is removed while focused and
 * re-added on blur. A null binding skips both steps.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import com.jalnevik.coincola.databinding.WalletWithdrawBinding

fun QuantityFocusHandler(
    hasFocus: Boolean,
    fragment: WithdrawFragment,
) {
    if (hasFocus) {
        (fragment.binding as WalletWithdrawBinding?)?.j?.removeTextChangedListener(fragment.quantityTextWatcher)
    } else {
        (fragment.binding as WalletWithdrawBinding?)?.j?.addTextChangedListener(fragment.quantityTextWatcher)
    }
}
