/*
 * Runs UpdateConfigWorker.doWork directly, without WorkManager scheduling it, against
 * BackendStandIn. It then expects both configs to be loaded into AppConfig: the platform config's
 * version and payment window, and the remote config's symbols. Utils and PathManager are
 * initialised first, as in the other config tests.
 */
package com.jalnevik.coincola.model.config

import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.stub.server.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class UpdateConfigWorkerTest {

    @Test
    fun updateLoadsBothConfigs() = runBlocking {
        BackendStandIn.start()
        val context = RuntimeEnvironment.getApplication()
        Utils.init(context)
        PathManager.initCacheDir(context)

        val executor = Executors.newSingleThreadExecutor()
        // WorkerParameters built by hand with a fresh id, empty input, no tags, run attempt 0 and
        // generation 0. The single-thread executor serves as both the background and the task
        // executor. The two trailing lambdas throw, so a progress or foreground update from the
        // worker would fail the test.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
            0, 0, executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> throw UnsupportedOperationException() }, { _, _, _ -> throw UnsupportedOperationException() })
        val result = UpdateConfigWorker(context, params).doWork()
        // Runs whatever the worker posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        // doWork is expected to report success only after both configs loaded.
        assertEquals(ListenableWorker.Result.success(), result)
        // The platform config came through the zip index, its MD5 matching.
        assertEquals(1_700_000_000_000L, AppConfig.instance.localConfig.version)
        // 25 minutes is 1500 seconds divided by 60, the same payment window checked in
        // ConfigRulesTest.
        assertEquals(25, AppConfig.instance.tradeConfig().maxPaymentTime("GENERAL", "CNY"))
        assertEquals(listOf("BTC_USDT", "ETH_USDT", "ETH_BTC"), AppConfig.instance.remoteConfig.getSymbols())
        // The Application's own update at start has sent broadcast_config_initialized already.
        assertTrue(AppConfig.instance.isInitialized())
    }
}
