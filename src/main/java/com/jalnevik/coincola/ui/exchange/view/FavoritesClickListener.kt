package com.jalnevik.coincola.ui.exchange.view

import android.view.View

/**
 * Told that the user asked to add favourites from an empty favourites page.
 */
interface FavoritesClickListener {
    fun onAddFavoritesClick(v: View)
}
