package com.jalnevik.coincola.utils

import android.content.Context
import android.view.View
import android.widget.PopupMenu
import com.jalnevik.coincola.R

/**
 * The ad lists' "more" menu.
 */
object AdMenuUtils {

    /**
     * Opens the menu at anchor; onClick gets the anchor and the row: 0 publish an ad, 1 manage my
     * ads, 2 trust management.
     */
    @JvmStatic
    fun showMoreMenu(ctx: Context, anchor: View, onClick: (View?, Int) -> Unit) {
        val menu = PopupMenu(ctx, anchor)
        listOf(R.string.ad_menu_publish, R.string.ad_menu_manage, R.string.ad_menu_trust)
            .forEachIndexed { index, title -> menu.menu.add(0, index, index, title) }
        menu.setOnMenuItemClickListener { item ->
            onClick(anchor, item.itemId)
            true
        }
        menu.show()
    }
}
