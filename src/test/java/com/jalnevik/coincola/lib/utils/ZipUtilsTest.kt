package com.jalnevik.coincola.lib.utils

import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.config.UpdateConfigWorker
import com.jalnevik.coincola.stub.server.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ZipUtilsTest {

    private val context = RuntimeEnvironment.getApplication()

    /** UpdateConfigWorker downloads the config index zip, unzips it into the download dir and loads what it names. */
    @Test
    fun updateConfigWorkerUnzipsTheDownloadedConfigs() = runBlocking {
        BackendStandIn.start()
        Utils.init(context)
        PathManager.initCacheDir(context)
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            Executors.newSingleThreadExecutor(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
            WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create() },
            ForegroundUpdater { _, _, _ -> SettableFuture.create() }
        )

        UpdateConfigWorker(context, params).doWork()

        assertTrue(File(PathManager.getDownloadPath(), "config_list.json").readText().contains("platform_global"))
        assertEquals(1_700_000_000_000L, AppConfig.instance.localConfig.version)
    }

    @Test
    fun entryThatClimbsOutOfTheFolderIsSkipped() {
        val dest = File(context.cacheDir, "unzip")
        val zip = File(context.cacheDir, "bad.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("../escaped.json"))
            out.write("{}".toByteArray())
            out.putNextEntry(ZipEntry("hybrid/index.html"))
            out.write("<html/>".toByteArray())
        }

        assertEquals(listOf(File(dest, "hybrid/index.html")), ZipUtils.unzipFile(zip, dest))
        assertFalse(File(context.cacheDir, "escaped.json").exists())
    }
}
