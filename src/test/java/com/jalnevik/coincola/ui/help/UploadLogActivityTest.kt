/*
 * Tests picking a day and uploading its log. Two log files are written to the xlog directory, and
 * a day is chosen in the date dialog. The upload button must then start UploadLogService with that
 * day's file path and its compact date string, and the status line must show the uploading text.
 */
package com.jalnevik.coincola.ui.help

import android.app.AlertDialog
import android.content.Context
import android.widget.DatePicker
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.service.UploadLogService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadLogActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aDayWithinTheLogsIsPickedAndItsFileIsUploaded() {
        val dir = PathManager.getXlogDir(app)
        // Each file is named cc_ + the day as yyyyMMdd + .xlog. The activity is expected to find a
        // day's log by this name.
        for (day in listOf("20240102", "20240105")) File(dir, "cc_$day.xlog").writeText("log $day\n")
        val activity = Robolectric.buildActivity(UploadLogActivity::class.java).setup().get()

        activity.findViewById<android.view.View>(R.id.layout_date).performClick()
        // Runs the queued main-thread work, so the date dialog is showing before it is fetched.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val picker = shadowOf(dialog).view as DatePicker
        // DatePicker months are zero-based, so month argument 0 is the first month. The chosen day
        // matches the second file written above.
        picker.updateDate(2024, 0, 5)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The label separates year, month and day with dots, while the service extra below uses
        // the same digits without separators.
        assertEquals("2024.01.05", activity.findViewById<TextView>(R.id.tv_date).text.toString())

        activity.findViewById<android.view.View>(R.id.btn_upload).performClick()
        val upload = shadowOf(activity).nextStartedService
        assertEquals(UploadLogService::class.java.name, upload.component!!.className)
        // The path is compared to the file object's path built the same way, so both sides use the
        // same directory form.
        assertEquals(File(dir, "cc_20240105.xlog").path, upload.getStringExtra("log_file_path"))
        assertEquals("20240105", upload.getStringExtra("log_file_date"))
        assertEquals(app.getString(R.string.log_uploading), activity.findViewById<TextView>(R.id.tv_status).text)
    }
}
