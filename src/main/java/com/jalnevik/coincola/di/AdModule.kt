/*
 * Dagger module whose @ContributesAndroidInjector methods each make Dagger generate an injector
 * for the screen type they return. AppComponent lists it, so AppInjector can inject these four
 * activities.
 */
package com.jalnevik.coincola.di

import com.jalnevik.coincola.ui.ad.manage.AdShareActivity
import com.jalnevik.coincola.ui.ad.publish.AdEditActivity
import com.jalnevik.coincola.ui.ad.publish.AdPublishContainerActivity
import com.jalnevik.coincola.ui.message.OrderDetailActivity
import dagger.Module
import dagger.android.ContributesAndroidInjector

/**
 * Injectors of the OTC ad and order screens.
 */
@Module
abstract class AdModule {

    @ContributesAndroidInjector
    abstract fun adShareActivity(): AdShareActivity

    @ContributesAndroidInjector
    abstract fun adPublishContainerActivity(): AdPublishContainerActivity

    @ContributesAndroidInjector
    abstract fun adEditActivity(): AdEditActivity

    /**
     * OrderDetailActivity sits in the message package but is wired here with the ad screens.
     */
    @ContributesAndroidInjector
    abstract fun orderDetailActivity(): OrderDetailActivity
}
