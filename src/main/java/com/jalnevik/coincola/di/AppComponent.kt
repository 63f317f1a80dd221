package com.jalnevik.coincola.di

import android.app.Application
import com.jalnevik.coincola.ColaApplication
import dagger.BindsInstance
import dagger.Component
import dagger.android.AndroidInjectionModule
import javax.inject.Singleton

/**
 * The app's Dagger graph. Each Injectable activity or fragment gets its injector from a
 * @ContributesAndroidInjector module listed here.
 */
@Singleton
@Component(modules = [AndroidInjectionModule::class, SocialModule::class, ZendeskModule::class, RedPacketModule::class, AdModule::class, LoginModule::class, MainModule::class, WalletModule::class, AdListModule::class, KLineModule::class])
interface AppComponent {

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance app: Application): AppComponent
    }

    fun inject(app: ColaApplication)
}
