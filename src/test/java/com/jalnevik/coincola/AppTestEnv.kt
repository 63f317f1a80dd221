package com.jalnevik.coincola

import android.content.Context
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.jalnevik.coincola.model.cache.CacheManager
import com.jalnevik.coincola.model.cache.HomeConfigCache
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.model.datastore.AppDataStore
import com.jalnevik.coincola.model.datastore.CountryCacheStore
import com.jalnevik.coincola.model.datastore.CurrencyDataStore
import com.jalnevik.coincola.model.datastore.ImDataStore
import com.jalnevik.coincola.model.datastore.PaymentDataStore
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.model.db.otc.ConversationDatabase
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.ui.coupons.CouponStore
import com.jalnevik.coincola.utils.UserManager
import com.jalnevik.coincola.view.toast.CustomToast
import io.rong.imlib.RongIMClient
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.ClassTracker
import org.robolectric.internal.ShadowProvider
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import javax.annotation.Priority

/**
 * Sets up what the app needs before Robolectric starts its Application for a test: the backend
 * stand-in as the app's server, no way out to any other host, and no WorkManager left from an
 * earlier test's Application. Robolectric finds it through META-INF/services.
 */
class AppTestEnv : TestEnvironmentLifecyclePlugin {

    override fun onSetupApplicationState() {
        // What a thread left running by an earlier test throws is printed; Sensors' crash handler,
        // which hands on to this one, would otherwise end the test JVM.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("Uncaught in $thread: ${e.stackTraceToString()}") }
        }
        BackendStandIn.start()
        ProxySelector.setDefault(localOnly)
        // A toast an earlier test left showing would hold the shared toast queue.
        CustomToast.cancelAll()
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    companion object {
        /**
         * Sends every connection to a host other than this machine to a proxy that is not there,
         * so the outside SDKs' calls fail here instead of leaving the machine.
         */
        private val localOnly = object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == "localhost" || uri.host == "127.0.0.1") listOf(Proxy.NO_PROXY)
                else listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)))

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        }

        /**
         * Runs the main looper until all work of the unique name has finished, and returns it.
         */
        fun awaitWork(context: Context, name: String, timeoutMs: Long = 20_000): List<WorkInfo> {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()
                if (infos.isNotEmpty() && infos.all { it.state.isFinished }) return infos
                check(System.currentTimeMillis() < deadline) { "work $name has not finished: $infos" }
                Thread.sleep(20)
            }
        }
    }
}

/**
 * Ends, at the end of each test and while its Application is still there, what the test would otherwise leave to the
 * next one: Robolectric then resets its shadows and drops what is queued on the main looper, and the next test's
 * set-up runs the main looper before its Application exists. So, as when the app's process ends:
 * - each activity still alive is destroyed (which ends the loads bound to it and its view models), and every window
 *   the test opened (activities', dialogs', popups') is removed, with its views' layout listeners and frames;
 * - the IM client's connection ends, and the calls still in flight may end (up to 5 s), and what they and the app's threads posted to the main looper runs
 *   until it stays quiet, so a post to a static LiveData is delivered instead of dropped half-way (LiveData would
 *   then never post again);
 * - the app's caches that outlive an Application here (its datastores, the country list, the KYC state, the home
 *   config, the coupons last fetched, the chats and their database) are emptied, as a new install has none.
 * Robolectric finds it through META-INF/services as a shadow provider; it provides no shadows, and its priority runs
 * its reset before Robolectric's own.
 */
@Priority(1)
class AppTestTeardown : ShadowProvider {

    override fun reset(classTracker: ClassTracker) {
        if (RuntimeEnvironment.application == null) return
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        val activities = ActivityLifecycleMonitorRegistry.getInstance()
        for (stage in listOf(Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.RESTARTED, Stage.STOPPED, Stage.CREATED)) {
            for (activity in activities.getActivitiesInStage(stage)) {
                try {
                    if (stage == Stage.RESUMED) instrumentation.callActivityOnPause(activity)
                    if (stage != Stage.STOPPED && stage != Stage.CREATED) instrumentation.callActivityOnStop(activity)
                    instrumentation.callActivityOnDestroy(activity)
                } catch (e: Exception) {
                    System.err.println("Destroying $activity after the test: ${e.stackTraceToString()}")
                }
            }
        }
        RongIMClient.getInstance().disconnect()
        val windows = WindowManagerGlobal.getInstance()
        windows.viewRootNames.forEach { windows.removeView(windows.getRootView(it), true) }

        val client = RetrofitClient::class.java.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
        val deadline = System.currentTimeMillis() + 5_000
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            val looper = shadowOf(Looper.getMainLooper())
            quiet = if (looper.isIdle && !(client.isInitialized() && RetrofitClient.instance.okHttpClient.dispatcher.runningCallsCount() > 0)) quiet + 1 else 0
            looper.idle()
            Thread.sleep(20)
        }

        CouponStore.coupons.value = null
        UserManager.clear()
        CacheManager.instance.clear()
        ImCache.instance.reset()
        ConversationDatabase.release()
        fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
        field(HomeConfigCache.instance, "config").set(HomeConfigCache.instance, null)
        val stores = listOf(UserDataStore, AppDataStore, ImDataStore, CountryCacheStore, CurrencyDataStore, PaymentDataStore)
            .map { field(it, "store\$delegate").get(null) } + field(HomeConfigCache.instance, "store\$delegate").get(HomeConfigCache.instance)
        runBlocking {
            stores.map { it as Lazy<*> }.filter { it.isInitialized() }
                .forEach { @Suppress("UNCHECKED_CAST") (it.value as DataStore<Preferences>).edit { prefs -> prefs.clear() } }
        }
    }

    override fun getProvidedPackageNames(): Array<String> = emptyArray()

    override fun getShadows(): Collection<Map.Entry<String, String>> = emptyList()
}

/**
 * Runs the main looper until the condition holds: the screens load on IO dispatchers and Rx
 * schedulers and answer on the main thread.
 */
fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not reached in $timeoutMs ms" }
        Thread.sleep(20)
    }
}
