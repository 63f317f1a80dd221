/*
 * Checks that a module published on the stub server is downloaded by one run of the module work
 * and installed by the next. runModuleWork calls HybridModuleManager.installModules, waits for the
 * unique work named hybrid_modules, and returns the states of the install step and the update
 * step. Each step is found by the tag ending in its worker's name. After the first run the
 * installed version is still 0. After the second it is 3, the module's index.html is unpacked, and
 * the downloaded zip is gone.
 */
package com.jalnevik.coincola.support.hybird

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.stub.server.CoreEndpoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HybridModuleManagerTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = HybridModuleManager.instance

    /**
     * The outcome of the install step and of the update step.
     */
    private fun runModuleWork(): List<WorkInfo.State> {
        manager.installModules(app)
        val infos = AppTestEnv.awaitWork(app, "hybrid_modules")
        return listOf("InstallModuleWorker", "UpdateModulesWorker").map { name ->
            infos.single { info -> info.tags.any { it.endsWith(name) } }.state
        }
    }

    @Test
    fun publishedModuleIsDownloadedOnOneStartAndInstalledOnTheNext() {
        // The Application's own run at start finds nothing to fetch.
        AppTestEnv.awaitWork(app, "hybrid_modules")
        CoreEndpoints.publishModule("hybrid", 3, 1, mapOf("index.html" to "<h1>red packets</h1>"))

        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), runModuleWork())
        // Still 0 after the first run, so that run only downloaded the module.
        assertEquals(0, manager.installedVersion("hybrid"))

        // Nothing newer to fetch the second time, so the update step fails.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED), runModuleWork())
        assertEquals(3, manager.installedVersion("hybrid"))
        // The text published for index.html must be unpacked under moduleDir.
        assertEquals("<h1>red packets</h1>", File(manager.moduleDir("hybrid"), "index.html").readText())
        assertFalse(File(manager.downloadDir, "hybrid.zip").exists())
    }
}
