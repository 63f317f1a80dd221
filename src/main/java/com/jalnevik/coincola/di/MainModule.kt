/*
 * Dagger module generating injectors for MainActivity and its home, spot trade and margin trade
 * fragments, and AppComponent includes it.
 */
package com.jalnevik.coincola.di

import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.exchange.MarginTradeFragment
import com.jalnevik.coincola.ui.exchange.SpotTradeFragment
import com.jalnevik.coincola.ui.home.HomeFragment
import dagger.Module
import dagger.android.ContributesAndroidInjector

/**
 * Injectors of the main screen and of its home tab.
 */
@Module
abstract class MainModule {

    @ContributesAndroidInjector
    abstract fun mainActivity(): MainActivity

    @ContributesAndroidInjector
    abstract fun homeFragment(): HomeFragment

    /**
     * The trade fragments are injected through the fragment callback that AppInjector registers on
     * MainActivity's fragment manager when MainActivity is created.
     */
    @ContributesAndroidInjector
    abstract fun spotTradeFragment(): SpotTradeFragment

    @ContributesAndroidInjector
    abstract fun marginTradeFragment(): MarginTradeFragment
}
