package com.jalnevik.coincola.ui.account.kyc.dialog

import android.view.View

/**
 * What a ChooseListDialog reports: the row the user tapped, and once its view exists.
 */
interface BottomSingleListener<T> {
    fun onItemClick(position: Int, view: View?, dialog: ChooseListDialog<T>)

    fun onDialogViewCreated(view: View, dialog: ChooseListDialog<T>) {}
}
