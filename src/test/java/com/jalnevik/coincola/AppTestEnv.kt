package com.jalnevik.coincola

import android.content.Context
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.view.toast.CustomToast
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedLooper
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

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
        // The last test's calls still in flight answer on the main looper. What they and such threads posted there
        // since the last test's reset would run before this test's Application exists (Robolectric idles the
        // looper while it sets up), so the calls may end first (up to 5 s) and the loopers are cleared.
        val client = RetrofitClient::class.java.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
        val deadline = System.currentTimeMillis() + 5_000
        while (client.isInitialized() && RetrofitClient.instance.okHttpClient.dispatcher.runningCallsCount() > 0
            && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        ShadowPausedLooper.resetLoopers()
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
