/*
 * Dagger module that makes Dagger generate injectors for three sign-in activities and the login
 * fragment. AppComponent includes it, and AppInjector calls these injectors as each screen is
 * created.
 */
package com.jalnevik.coincola.di

import com.jalnevik.coincola.ui.account.login.BiometricLoginActivity
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer
import com.jalnevik.coincola.ui.account.login.VerificationCodeActivity
import com.jalnevik.coincola.ui.account.login.fm.LoginFragment
import dagger.Module
import dagger.android.ContributesAndroidInjector

/**
 * Injectors of the sign-in and sign-up screens.
 */
@Module
abstract class LoginModule {

    @ContributesAndroidInjector
    abstract fun verificationCodeActivity(): VerificationCodeActivity

    @ContributesAndroidInjector
    abstract fun loginRegisterContainer(): LoginRegisterContainer

    @ContributesAndroidInjector
    abstract fun biometricLoginActivity(): BiometricLoginActivity

    /**
     * LoginFragment's injector runs from AppInjector's fragment callback, before the fragment
     * attaches.
     */
    @ContributesAndroidInjector
    abstract fun loginFragment(): LoginFragment
}
