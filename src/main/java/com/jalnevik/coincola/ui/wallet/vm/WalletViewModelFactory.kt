/*
 * Creates the container and operator view models through their no-argument constructors; any other
 * class throws IllegalArgumentException.
 */
package com.jalnevik.coincola.ui.wallet.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject

/**
 * Makes the wallet screens' view models; injected into the screens that hold them.
 */
class WalletViewModelFactory @Inject constructor() : ViewModelProvider.Factory {

    /**
     * The casts hold because each branch returns an instance whose class is assignable to
     * modelClass.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        // Checks run in order, so a modelClass that is a supertype of both, such as ViewModel,
        // gets a WalletContainerViewModel.
        modelClass.isAssignableFrom(WalletContainerViewModel::class.java) -> WalletContainerViewModel() as T
        modelClass.isAssignableFrom(WalletOperatorViewModel::class.java) -> WalletOperatorViewModel() as T
        else -> throw IllegalArgumentException("Unknown view model " + modelClass.name)
    }
}
