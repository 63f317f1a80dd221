/*
 * Offers a bottom sheet with album, NFT and cancel buttons and closes it after any button. The
 * album and NFT choices are forwarded to the parent fragment when it implements
 * OnSetAvatarListener.
 */
package com.jalnevik.coincola.view.dialog

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalnevik.coincola.databinding.DialogSetAvatarBinding

class SetAvatarDialog :
    BaseBottomDialogFragment<DialogSetAvatarBinding>() {

    override fun getLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogSetAvatarBinding = DialogSetAvatarBinding.inflate(inflater, container, false)

    override fun initView(viewBinding: DialogSetAvatarBinding) {
        viewBinding.apply {
            albumsButton.setOnClickListener {
                // requireParentFragment throws unless this dialog was shown as a child fragment. A
                // parent that does not implement the listener just gets the sheet closed.
                if (requireParentFragment() is OnSetAvatarListener) {
                    (requireParentFragment() as OnSetAvatarListener)
                        .onAlbumsSelected()
                }
                this@SetAvatarDialog.dismiss()
            }
            nftButton.setOnClickListener {
                if (requireParentFragment() is OnSetAvatarListener) {
                    (requireParentFragment() as OnSetAvatarListener).onNFTSelected()
                }
                this@SetAvatarDialog.dismiss()
            }
            cancelButton.setOnClickListener {
                this@SetAvatarDialog.dismiss()
            }
        }
    }

}
