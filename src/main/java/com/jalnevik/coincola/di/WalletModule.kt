/*
 * Dagger module generating injectors for the wallet container fragment, the wallet operator
 * activity and the withdraw fragment, and AppComponent includes it.
 */
package com.jalnevik.coincola.di

import com.jalnevik.coincola.ui.wallet.WalletContainerFragment
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.ui.wallet.fragment.WithdrawFragment
import dagger.Module
import dagger.android.ContributesAndroidInjector

/**
 * Injectors of the wallet screens (their WalletViewModelFactory; the withdraw page's OtcMarketRepository).
 */
@Module
abstract class WalletModule {

    @ContributesAndroidInjector
    abstract fun walletContainerFragment(): WalletContainerFragment

    @ContributesAndroidInjector
    abstract fun walletOperatorActivity(): WalletOperatorActivity

    /**
     * WithdrawFragment is injected before it attaches, through AppInjector's fragment callback.
     */
    @ContributesAndroidInjector
    abstract fun withdrawFragment(): WithdrawFragment
}
