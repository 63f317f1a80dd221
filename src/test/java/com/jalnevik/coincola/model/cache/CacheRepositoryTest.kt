/*
 * Checks how CacheRepository picks pop images from a config saved through DeviceUtils. Splash
 * images take turns in config order and skip any whose end time has passed. Popups for the given
 * positions come back grouped in the order the positions are asked for, with higher priority first
 * inside each group, and any whose image file was never written is left out. Utils and PathManager
 * are set up first because the image helper writes each bean's imageFile.
 */
package com.jalnevik.coincola.model.cache

import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.bean.pops.PopImageBean
import com.jalnevik.coincola.bean.pops.PopImageConfigBean
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.model.network.retrofit.response.others.PopImageConfigResponse
import device.DeviceUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheRepositoryTest {

    /**
     * Builds an enabled bean whose end defaults to Long.MAX_VALUE so it does not expire; writing
     * the id into imageFile marks it as downloaded, and downloaded = false leaves the file absent.
     */
    private fun image(id: String, position: String, priority: Int = 0, ends: Long = Long.MAX_VALUE, downloaded: Boolean = true) =
        PopImageBean().apply {
            this.id = id
            this.position = position
            this.priority = priority
            enable = true
            end = ends
            imageMd5 = "md5-$id"
            if (downloaded) imageFile.writeText(id)
        }

    @Test
    fun splashesTakeTurnsAndPopupsComeByPositionThenPriority() {
        Utils.init(RuntimeEnvironment.getApplication())
        PathManager.initCacheDir(RuntimeEnvironment.getApplication())
        // The Application's own pop image run at start is over before the config is set here.
        AppTestEnv.awaitWork(RuntimeEnvironment.getApplication(), "pop_images")
        val popups = listOf(image("h", "HOMEPAGE"), image("o1", "OTC", 1), image("o2", "OTC", 2),
            image("missing", "HOMEPAGE", downloaded = false))
        DeviceUtils.savePopImageConfig(PopImageConfigResponse().apply {
            splashs = PopImageConfigBean().apply {
                // "expired" ends at millisecond 1 of the epoch, long past, so the turns only
                // alternate between a and b.
                items = listOf(image("a", "SPLASH"), image("expired", "SPLASH", ends = 1), image("b", "SPLASH"))
            }
            this.popups = PopImageConfigBean().apply { items = popups }
        })
        val cache = CacheRepository.instance
        // As the pop image worker does with a new config.
        cache.saveImages(popups)
        val splash = { cache.getSplashImage().blockingGet().id }

        // Three picks go a, b, then back to a: the expired entry is skipped and the index wraps
        // around.
        assertEquals(listOf("a", "b", "a"), listOf(splash(), splash(), splash()))
        // A new pop config starts the turns over.
        DeviceUtils.setSplashIndex(-1)
        assertEquals("a", splash())
        // OTC is asked for first, so o2 (priority 2) and o1 (priority 1) come before h; "missing"
        // has no file and is dropped.
        assertEquals(listOf("o2", "o1", "h"), cache.getPopImages(listOf("OTC", "HOMEPAGE")).map { it.id })
    }
}
