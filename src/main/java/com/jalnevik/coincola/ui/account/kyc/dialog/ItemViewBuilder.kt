package com.jalnevik.coincola.ui.account.kyc.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Builds the row view for items[position] of a ChooseListDialog.
 */
interface ItemViewBuilder<T> {
    fun buildView(position: Int, convertView: View?, context: Context, parent: ViewGroup, items: List<T>): View
}
