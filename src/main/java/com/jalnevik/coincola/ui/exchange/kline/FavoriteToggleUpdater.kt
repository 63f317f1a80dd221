/*
 * Saves or removes the fragment's symbol as a favorite and then shows a confirmation message. If
 * the save fails, it restores the favorite button and shows the failure text followed by the error
 * message.
 */
package com.jalnevik.coincola.ui.exchange.kline

import kotlin.coroutines.cancellation.CancellationException

class FavoriteToggleUpdater(
    private val add: Boolean,
    private val fragment: PortraitKLineFragment,
) {
    suspend fun run() {
        // Any Throwable other than cancellation reverts the button and shows the failure text.
        try {
            if (add) {
                fragment.favoritesViewModel.saveFavorite(fragment.symbol, true)
                fragment.show(fragment.getString(com.jalnevik.coincola.R.string.exchange_favorites_added))
            } else {
                fragment.favoritesViewModel.saveFavorite(fragment.symbol, false)
                fragment.show(fragment.getString(com.jalnevik.coincola.R.string.exchange_favorites_delete))
            }

        } catch (e: CancellationException) {
            // Cancellation is rethrown so the scope can stop this coroutine without reverting the
            // button or showing a failure message.
            throw e
        } catch (e: Throwable) {
            // Put the button back to the state it had before the toggle
            fragment.binding?.favoriteButton?.setFavorite(!add)

            // The error text uses message, or localizedMessage when message is null, after a
            // single space.
            if (add) {
                fragment.show(
                    fragment.getString(com.jalnevik.coincola.R.string.exchange_favorites_add_fail) + " " + (e.message
                        ?: e.localizedMessage)
                )
            } else {
                fragment.show(
                    fragment.getString(com.jalnevik.coincola.R.string.exchange_favorites_delete_fail) + " " + (e.message
                        ?: e.localizedMessage)
                )
            }
        }
    }
}
