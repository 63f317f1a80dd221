/*
 * Dagger module giving the k-line page and its order book and trades fragments their generated
 * injectors, and AppComponent includes it.
 */
package com.jalnevik.coincola.di

import com.jalnevik.coincola.ui.exchange.kline.OrderBookFragment
import com.jalnevik.coincola.ui.exchange.kline.PortraitKLineFragment
import com.jalnevik.coincola.ui.exchange.kline.TransactionFragment
import dagger.Module
import dagger.android.ContributesAndroidInjector

/**
 * Injectors of the k-line page and its book and trades tabs.
 */
@Module
abstract class KLineModule {

    /**
     * AppInjector calls this injector only when the fragment is Injectable.
     */
    @ContributesAndroidInjector
    abstract fun portraitKLineFragment(): PortraitKLineFragment

    @ContributesAndroidInjector
    abstract fun orderBookFragment(): OrderBookFragment

    @ContributesAndroidInjector
    abstract fun transactionFragment(): TransactionFragment
}
