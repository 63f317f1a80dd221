package com.jalnevik.coincola.di

import com.jalnevik.coincola.ui.ad.AdDetailActivity
import com.jalnevik.coincola.ui.ad.GeneralAdListFragment
import com.jalnevik.coincola.ui.ad.GiftCardAdListFragment
import dagger.Module
import dagger.android.ContributesAndroidInjector

/**
 * Injectors of the OTC tab's ad pages and the ad detail screen (they enter with MainActivity).
 */
@Module
abstract class AdListModule {

    @ContributesAndroidInjector
    abstract fun generalAdListFragment(): GeneralAdListFragment

    @ContributesAndroidInjector
    abstract fun giftCardAdListFragment(): GiftCardAdListFragment

    @ContributesAndroidInjector
    abstract fun adDetailActivity(): AdDetailActivity
}
