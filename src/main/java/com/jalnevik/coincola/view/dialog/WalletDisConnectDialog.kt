/*
 * Asks the user to confirm or cancel a wallet disconnect. Each button first notifies the host
 * activity through OnDialogActionListener if the activity implements it, then dismisses. A host
 * without that interface gets only the dismissal.
 */
package com.jalnevik.coincola.view.dialog

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalnevik.coincola.databinding.DialogWalletDisconnectBinding

class WalletDisConnectDialog :
    BaseBottomDialogFragment<DialogWalletDisconnectBinding>() {

    override fun getLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogWalletDisconnectBinding {
        return DialogWalletDisconnectBinding.inflate(inflater, container, false)
    }

    override fun initView(viewBinding: DialogWalletDisconnectBinding) {
        viewBinding.cancelButton.setOnClickListener {
            // The check runs on every click, so the callback goes to whichever activity hosts the
            // dialog at that moment.
            if (requireActivity() is OnDialogActionListener) {
                (requireActivity() as OnDialogActionListener).onCancel()
            }
            dismiss()
        }
        viewBinding.confirmButton.setOnClickListener {
            if (requireActivity() is OnDialogActionListener) {
                (requireActivity() as OnDialogActionListener).onConfirm()
            }
            dismiss()
        }
    }

}
