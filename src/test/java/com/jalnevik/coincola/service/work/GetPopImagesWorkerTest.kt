/*
 * Checks that GetPopImagesWorker stores the popups published on the stub server with their image
 * bytes, and drops a popup and its image file once the server withdraws it. runAsAtStart queues
 * the worker under the unique name the Application uses and waits for that name's work to finish.
 * The test first waits out the Application's own run, so its requests are not swallowed by the
 * KEEP policy. After each run, the config saved by DeviceUtils and the CacheRepository lookup are
 * compared with what was published.
 */
package com.jalnevik.coincola.service.work

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.model.cache.CacheRepository
import com.jalnevik.coincola.stub.server.CoreEndpoints
import device.DeviceUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GetPopImagesWorkerTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun withdrawPopup() = CoreEndpoints.withdrawPop("popups", "p2")

    /** What the Application queues at each start. */
    private fun runAsAtStart() {
        // With KEEP, this request is ignored while work under that name is still pending. That is
        // why the test awaits the start-up run before calling this.
        WorkManager.getInstance(app).enqueueUniqueWork(
            "pop_images", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(GetPopImagesWorker::class.java)
        )
        AppTestEnv.awaitWork(app, "pop_images")
    }

    @Test
    fun publishedPopupsAreKeptWithTheirImagesAndAWithdrawnOneIsDropped() {
        AppTestEnv.awaitWork(app, "pop_images")
        CoreEndpoints.publishPop("popups", "p1", "OTC", 1, byteArrayOf(1, 2, 3))
        CoreEndpoints.publishPop("popups", "p2", "HOMEPAGE", 5, byteArrayOf(4, 5, 6))

        runAsAtStart()
        val kept = DeviceUtils.getPopImageConfig()!!.popups.items
        // p2 was published second and with the larger number (5 against 1), and it is expected
        // first.
        assertEquals(listOf("p2", "p1"), kept.map { it.id })
        assertArrayEquals(byteArrayOf(1, 2, 3), kept[1].imageFile.readBytes())
        assertEquals(listOf("p2", "p1"), CacheRepository.instance.getPopImages(listOf("HOMEPAGE", "OTC")).map { it.id })

        CoreEndpoints.withdrawPop("popups", "p1")
        runAsAtStart()
        assertEquals(listOf("p2"), DeviceUtils.getPopImageConfig()!!.popups.items.map { it.id })
        // kept still holds the first run's config, so this is the file the first run wrote for p1.
        assertFalse(kept[1].imageFile.exists())
    }
}
