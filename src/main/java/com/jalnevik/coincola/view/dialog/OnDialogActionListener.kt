package com.jalnevik.coincola.view.dialog

/**
 * Host side of a two-button dialog.
 */
interface OnDialogActionListener {
    fun onCancel()

    fun onConfirm()
}
