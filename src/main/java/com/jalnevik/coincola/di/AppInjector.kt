/*
 * Builds the Dagger graph once and injects each screen as the system creates it. init builds the
 * component, injects the application, then registers activity callbacks. Each new activity goes to
 * handleActivity, which injects it and, for a FragmentActivity, registers fragment callbacks that
 * inject Injectable fragments.
 */
package com.jalnevik.coincola.di

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.jalnevik.coincola.ColaApplication
import dagger.android.AndroidInjection
import dagger.android.HasAndroidInjector
import dagger.android.support.AndroidSupportInjection

/**
 * Builds the Dagger graph at start and fills the @Inject fields of each Injectable activity (or one
 * that hosts injected fragments) and Injectable fragment as it is created, before its own onCreate
 * body runs.
 */
object AppInjector {

    fun init(app: ColaApplication) {
        // AndroidInjection finds activity injectors through the application, so the application is
        // injected before any activity callback can run.
        DaggerAppComponent.factory().create(app).inject(app)
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                handleActivity(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun handleActivity(activity: Activity) {
        // Activities that only host injected fragments are still injected here.
        if (activity is Injectable || activity is HasAndroidInjector) {
            AndroidInjection.inject(activity)
        }
        if (activity is FragmentActivity) {
            // The true flag also reaches fragments nested inside other fragments.
            // onFragmentPreAttached runs before the fragment's onAttach, so its fields are set
            // before its onCreate.
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(
                object : FragmentManager.FragmentLifecycleCallbacks() {
                    override fun onFragmentPreAttached(fm: FragmentManager, f: Fragment, context: Context) {
                        if (f is Injectable) AndroidSupportInjection.inject(f)
                    }
                }, true
            )
        }
    }
}
