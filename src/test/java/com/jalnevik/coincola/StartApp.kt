/*
 * Walks the app's start-up screen by screen and prints what it reaches instead of asserting. The
 * Application starts first, and the test then waits up to 5 s for each of three named works. Next
 * it simulates a network coming up to queue the IP location lookup, then builds the launcher
 * activity found by the package manager's launcher query. Each later screen is built from the
 * intent the previous one started, until MainActivity is reached or a screen starts nothing within
 * 10 s.
 */
package com.jalnevik.coincola

import android.app.Activity
import android.content.Intent
import android.view.View
import android.net.ConnectivityManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.ui.start.GuideActivity
import com.jalnevik.coincola.ui.MainActivity
import io.rong.imlib.RongIMClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * Starts the app as Android does, under Robolectric, against the backend stand-in: the
 * Application first, then the launcher activity and the screens it leads to, up to the main
 * screen, and prints what each step reaches. Run it with
 * the README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<ColaApplication>()
        println("== Backend stand-in: " + BackendStandIn.start())
        println("== Application: ${app.javaClass.name}, Dagger graph injected: ${app.androidInjector() != null}")
        println("   log files: " + PathManager.getXlogDir(app))
        println("   IM client: " + RongIMClient.getInstance().currentConnectionStatus)
        for (name in listOf("hybrid_modules", "pop_images", "config")) {
            // A work that is never queued or not done within 5 s makes awaitWork throw;
            // runCatching turns that into null, printed as not queued.
            val work = runCatching { AppTestEnv.awaitWork(app, name, 5_000) }.getOrNull()
            // Each work is printed as the text after the last dot of its last tag plus its state,
            // so a tag ending in .InstallModuleWorker prints as InstallModuleWorker.
            println("   work $name: " + (work?.joinToString { "${it.tags.last().substringAfterLast('.')} ${it.state}" } ?: "not queued"))
        }
        println("   config initialized: " + AppConfig.instance.isInitialized() +
                ", exchange symbols " + AppConfig.instance.remoteConfig.getSymbols())

        CoreEndpoints.setIpCountry("127.0.0.1", "SG")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        AppTestEnv.awaitWork(app, "ip_location")
        val location = ViewModelProvider(app, ViewModelProvider.AndroidViewModelFactory.getInstance(app))
            .get(LocationViewModel::class.java)
        println("== Network available: country by IP " + location.countryCode.value)

        // Only activities of this package declaring MAIN and LAUNCHER count; firstOrNull takes the
        // first one returned, and when there is none the walk ends.
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        ).firstOrNull()
        if (launcher == null) {
            println("== Launcher activity: none in the build yet")
            return
        }
        val cls = Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity::class.java)
        var activity: Activity = Robolectric.buildActivity(cls, Intent(Intent.ACTION_MAIN)).setup().get()
        println("== Launcher activity: ${cls.name} resumed, finishing: ${activity.isFinishing}")
        // Then each screen the last one opens, up to the main screen; on the first-run guide the user taps continue.
        while (activity !is MainActivity) {
            var next: Intent? = null
            // waitFor throws after 10 s when nothing was started; runCatching swallows that, so
            // next stays null and the walk stops with a message.
            runCatching { waitFor(10_000) { shadowOf(activity).nextStartedActivity?.also { next = it } != null } }
            // Because println returns Unit, this prints the message and then leaves start().
            val intent = next ?: return println("   ${activity.javaClass.simpleName} opens no other screen")
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
                .setup().get()
            println("== ${activity.javaClass.name} resumed")
            // Clicking continue on the guide is what makes it start the next screen, which the
            // next pass of the loop picks up.
            if (activity is GuideActivity) activity.findViewById<View>(R.id.tv_continue).performClick()
        }
        // After the loop, activity is known to be a MainActivity, so its selected tab and
        // fragments can be printed.
        println("   main screen tab: ${activity.getSelectedTabIndex()}, pages: " +
            activity.supportFragmentManager.fragments.joinToString { it.javaClass.simpleName })
    }
}
