package com.jalnevik.coincola.di

import com.jalnevik.coincola.model.repository.exchange.MarketDataRepository
import com.jalnevik.coincola.ui.redpacket.CreateRedPacketActivity
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import javax.inject.Named

/**
 * Injectors of the red packet screens, and the market data they read prices from.
 */
@Module
abstract class RedPacketModule {

    @ContributesAndroidInjector
    abstract fun createRedPacketActivity(): CreateRedPacketActivity

    companion object {
        @Provides
        @Named("market")
        fun marketRepository(repository: MarketDataRepository): MarketDataRepository = repository
    }
}
