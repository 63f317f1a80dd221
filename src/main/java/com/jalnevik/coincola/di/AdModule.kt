package com.jalnevik.coincola.di

import com.jalnevik.coincola.ui.ad.manage.AdShareActivity
import dagger.Module
import dagger.android.ContributesAndroidInjector

/**
 * Injectors of the OTC ad screens.
 */
@Module
abstract class AdModule {

    @ContributesAndroidInjector
    abstract fun adShareActivity(): AdShareActivity
}
