/*
 * Captures the fragment's activity as a bitmap and writes it to a JPEG-named file in the temp
 * directory.
 */
package com.jalnevik.coincola.ui.exchange.kline

import com.jalnevik.coincola.lib.utils.BitmapUtils
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.SystemUtils
import java.io.File

class ScreenShotSaver(
    private val fragment: PortraitKLineFragment,
) {
    suspend fun save(): File {
        // requireActivity throws if the fragment is not attached to an activity.
        val bitmap = SystemUtils.screenShot(fragment.requireActivity())
        return BitmapUtils.saveBitmap(
            PathManager.getTempPath(),
            "ScreenShot_${System.currentTimeMillis()}.jpg",
            bitmap,
            true
        )
    }
}
