package com.jalnevik.coincola.di

import com.jalnevik.coincola.ui.account.login.VerificationCodeActivity
import dagger.Module
import dagger.android.ContributesAndroidInjector

/**
 * Injectors of the sign-up screens.
 */
@Module
abstract class LoginModule {

    @ContributesAndroidInjector
    abstract fun verificationCodeActivity(): VerificationCodeActivity
}
