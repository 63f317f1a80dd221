/*
 * Downloads the popup and splash image configuration, compares it with the copy saved on the
 * device, and refreshes local state and image files when it differs. doWork fetches the config for
 * the current API language, sorts popup items by position and then priority, and serializes the
 * old and new popups and splashs to JSON to detect changes. For each changed section it deletes
 * image files whose keys no longer appear. It then saves the new config, downloads images for both
 * sections and, when popups changed, stores the popup items in the cache. Any exception turns into
 * a failed result.
 */
package com.jalnevik.coincola.service.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.jalnevik.coincola.bean.pops.PopImageBean
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.cache.CacheRepository
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.utils.ListUtils
import device.DeviceUtils

class GetPopImagesWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    val context: Context = context

    override suspend fun doWork(): Result {
        Logger.i("cc-worker", "start get pops images work")
        try {
            val response = RetrofitClient.instance.webKTApi
                .getPopsConfig(LocaleUtils.getApiLanguage())
            Logger.i("cc-worker", "Get pops config response:" + JsonUtils.toJson(response))
            if (!response.success) {
                return Result.failure()
            }
            // Data is assumed present on a successful response; a null here throws and is caught
            // below as a failure.
            val popImageConfigResponse = response.data!!

            // Sorting happens before both the comparison and the save, so the stored copy and the
            // new config are compared in the same order.
            popImageConfigResponse.popups?.items?.sortWith(PopImageComparator)

            val oldConfig = DeviceUtils.getPopImageConfig()

            // With no saved config the old JSON is empty, which normally marks both sections as
            // changed on a first run.
            val oldJsonPops = oldConfig?.let {
                JsonUtils.toJson(it.popups)
            } ?: ""
            val newJsonPops = JsonUtils.toJson(popImageConfigResponse.popups).orEmpty()
            // Change is judged by the hash codes of the serialized JSON strings.
            val popChanged = oldJsonPops.hashCode() != newJsonPops.hashCode()
            val oldJsonSplashs = oldConfig?.let {
                JsonUtils.toJson(it.splashs)
            } ?: ""
            val newJsonSplash = JsonUtils.toJson(popImageConfigResponse.splashs).orEmpty()
            val splashChanged = oldJsonSplashs.hashCode() != newJsonSplash.hashCode()

            //若更新则删除本地的无用Pop图片
            oldConfig?.popups?.items?.let { list ->
                if (popChanged) {
                    val items = popImageConfigResponse.popups.items
                    val set = hashSetOf<String>()
                    items.forEach {
                        set.add(it.key)
                    }
                    list.forEach {
                        val key = it.key
                        if (!set.contains(key)) {
                            // An old key missing from the new config loses both its saved entry
                            // and its image file; keys still present keep their files.
                            DeviceUtils.removePopKey(key)
                            it.imageFile.delete()
                        }
                    }
                }
            }
            //若更新则删除本地的无用Splash图片 ，重新显示第一张
            oldConfig?.splashs?.items?.let { list ->
                if (splashChanged) {
                    DeviceUtils.setSplashIndex(-1)
                    val items = popImageConfigResponse.splashs.items
                    val set = hashSetOf<String>()
                    items.forEach {
                        set.add(it.key)
                    }
                    list.forEach {
                        val key = it.key
                        if (!set.contains(key)) {
                            // Unlike popups, removed splash keys only lose their image file; no
                            // key entry is removed.
                            it.imageFile.delete()
                        }
                    }
                }
            }
            if (splashChanged || popChanged) {
                // The config is saved only on change, so the stored copy stays the baseline for
                // the next run's comparison.
                DeviceUtils.savePopImageConfig(popImageConfigResponse)
                Logger.i("cc-worker", "Update popups and splash to sp cache")
            }
            // Images are downloaded on every run, whether or not anything changed.
            ListUtils.downloadImages(popImageConfigResponse.popups.items)

            if (popChanged) {
                val cache = CacheRepository.instance
                cache.saveImages(popImageConfigResponse.popups.items)
            }
            ListUtils.downloadImages(popImageConfigResponse.splashs.items)
            return Result.success()
        } catch (e: Exception) {
            Logger.e("cc-worker", e.message)
            Logger.e("cc-worker", "Get pops config failed!")
            return Result.failure()
        }
    }

    /**
     * Orders items by position ascending, then by priority ascending. For example, two items at
     * position 1 with priorities 3 and 1 end up with the priority 1 item first.
     */
    object PopImageComparator : Comparator<PopImageBean> {
        override fun compare(bean: PopImageBean, bean1: PopImageBean): Int {
            return if (bean.position == bean1.position) {
                bean.priority - bean1.priority
            } else bean.position.compareTo(bean1.position)
        }
    }
}
