/*
 * Checks that UploadLogService uploads the log file for the day named in its start intent. The
 * test writes a log file into the xlog directory and listens for the upload progress broadcast. It
 * then starts the service through Robolectric and idles the main looper until it has seen a
 * progress of 100 and the stub server has recorded an upload for that day, or until ten seconds
 * pass. The recorded upload must carry the device id and the file's text.
 */
package com.jalnevik.coincola.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.utils.BroadcastUtils
import device.DeviceUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadLogServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun chosenDayOfTheLogReachesTheServer() {
        // The file name carries the same day as the EXTRA_LOG_FILE_DATE extra below, so the
        // service's day and the file match.
        val log = File(PathManager.getXlogDir(app), "cc_20240102.xlog").apply { writeText("[I][cc-main]started\n") }
        val progress = mutableListOf<Int>()
        BroadcastUtils.register(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The broadcast itself is not read. The receiver copies the service's static
                // uploadProgress at each broadcast, so progress holds one value per broadcast, in
                // arrival order.
                progress += UploadLogService.uploadProgress
            }
        }, "broadcast_upload_log_file")

        val intent = Intent(app, UploadLogService::class.java)
            .putExtra(UploadLogService.EXTRA_LOG_FILE_PATH, log.absolutePath)
            .putExtra(UploadLogService.EXTRA_LOG_FILE_DATE, "20240102")
        Robolectric.buildService(UploadLogService::class.java, intent).create().startCommand(0, 1)
        // Other tests' uploads (a language change uploads the logs too) are told apart by the day.
        val uploads = { CoreEndpoints.logUploads().filter { it["date"] == "20240102" } }
        val deadline = System.currentTimeMillis() + 10_000
        // Both conditions are needed, since the last broadcast may arrive before the stub has
        // stored the upload, or the reverse. Idling the main looper delivers the broadcasts queued
        // on it.
        while ((100 !in progress || uploads().isEmpty()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        // The test checks last, not contains, so the final broadcast must report completion.
        assertEquals(100, progress.last())
        // single fails if that day's log was uploaded more than once.
        val upload = uploads().single()
        assertEquals(DeviceUtils.getDeviceId(), upload["uuid"])
        assertEquals("[I][cc-main]started\n", upload["log_file"])
    }
}
