package com.jalnevik.coincola.view.dialog

/**
 * Where SetAvatarDialog reports the avatar source the user picked.
 */
interface OnSetAvatarListener {
    fun onAlbumsSelected()

    fun onNFTSelected()
}
