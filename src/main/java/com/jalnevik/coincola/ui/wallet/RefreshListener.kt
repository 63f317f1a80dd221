package com.jalnevik.coincola.ui.wallet

/**
 * A wallet operator page that reloads its own data when the screen is pulled to refresh.
 */
interface RefreshListener {
    fun onRefresh()
}
