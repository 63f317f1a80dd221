package com.jalnevik.coincola.model.cache

import com.jalnevik.coincola.bean.pops.PopImageBean
import device.DeviceUtils
import io.reactivex.Single

/**
 * The splash images and action popups of the pop config the device holds (DeviceUtils). One is
 * shown when it is enabled, today is within its begin and end (milliseconds) and its image has
 * been downloaded.
 */
class CacheRepository private constructor() {

    @Volatile
    private var popups: List<PopImageBean>? = null

    private fun showable(image: PopImageBean, now: Long): Boolean =
        image.enable && now in image.begin..image.end && image.imageMd5 != null && image.imageFile.isFile

    /**
     * The splash to show this start: the showable splashes take turns, the one after the splash
     * shown last (the first after DeviceUtils.setSplashIndex(-1)). Fails when none is showable.
     */
    fun getSplashImage(): Single<PopImageBean> = Single.fromCallable {
        val now = System.currentTimeMillis()
        val splashes = DeviceUtils.getPopImageConfig()?.splashs?.items.orEmpty().filter { showable(it, now) }
        if (splashes.isEmpty()) throw NoSuchElementException("No splash image")
        val next = (DeviceUtils.getSplashIndex() + 1).takeIf { it in splashes.indices } ?: 0
        DeviceUtils.setSplashIndex(next)
        splashes[next]
    }

    /**
     * The showable popups of the given positions, by position in that order, then by priority
     * (highest first).
     */
    fun getPopImages(positions: List<String>): List<PopImageBean> {
        val now = System.currentTimeMillis()
        val images = popups ?: DeviceUtils.getPopImageConfig()?.popups?.items.orEmpty()
        return images.filter { it.position in positions && showable(it, now) }
            .sortedWith(compareBy<PopImageBean> { positions.indexOf(it.position) }.thenByDescending { it.priority })
    }

    /**
     * The popups of a new pop config.
     */
    fun saveImages(images: List<PopImageBean>) {
        popups = ArrayList(images)
    }

    companion object {
        @JvmStatic
        val instance: CacheRepository by lazy { CacheRepository() }
    }
}
