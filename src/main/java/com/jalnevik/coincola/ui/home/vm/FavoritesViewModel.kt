package com.jalnevik.coincola.ui.home.vm

import androidx.lifecycle.ViewModel

/**
 * The user's favourite tickers on the home screen. The Application creates it at start so that
 * every screen shares one; the home screen's part gives it its data.
 */
class FavoritesViewModel : ViewModel()
