package com.jalnevik.coincola.view.dialog

/**
 * Host side of a dialog that returns one chosen value; tag tells apart dialogs sharing a host.
 */
interface OnDialogResultListener<T> {
    fun onDialogResult(result: T, tag: String)
}
