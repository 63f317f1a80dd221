/*
 * Detaches amountTextWatcher while focused and reattaches it on blur, so text typed during focus
 * never triggers the watcher.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import com.jalnevik.coincola.databinding.WalletWithdrawBinding

fun AmountFocusHandler(
    hasFocus: Boolean,
    fragment: WithdrawFragment,
) {
    (fragment.binding as WalletWithdrawBinding?)?.v?.isSelected = hasFocus
    // A null binding turns every step here into a no-op.
    if (hasFocus) {
        (fragment.binding as WalletWithdrawBinding?)?.i?.removeTextChangedListener(fragment.amountTextWatcher)
    } else {
        (fragment.binding as WalletWithdrawBinding?)?.i?.addTextChangedListener(fragment.amountTextWatcher)
    }
}
