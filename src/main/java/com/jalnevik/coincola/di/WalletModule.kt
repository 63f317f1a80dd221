package com.jalnevik.coincola.di

import com.jalnevik.coincola.ui.wallet.WalletContainerFragment
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import dagger.Module
import dagger.android.ContributesAndroidInjector

/**
 * Injectors of the wallet screens (their WalletViewModelFactory).
 */
@Module
abstract class WalletModule {

    @ContributesAndroidInjector
    abstract fun walletContainerFragment(): WalletContainerFragment

    @ContributesAndroidInjector
    abstract fun walletOperatorActivity(): WalletOperatorActivity
}
