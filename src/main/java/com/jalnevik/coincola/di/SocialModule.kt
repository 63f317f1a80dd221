/*
 * Dagger module with one generated injector, for OtherPersonalActivity, and AppComponent includes
 * it.
 */
package com.jalnevik.coincola.di

import com.jalnevik.coincola.ui.personal.OtherPersonalActivity
import dagger.Module
import dagger.android.ContributesAndroidInjector

/**
 * Injectors of the profile screens.
 */
@Module
abstract class SocialModule {

    @ContributesAndroidInjector
    abstract fun otherPersonalActivity(): OtherPersonalActivity
}
