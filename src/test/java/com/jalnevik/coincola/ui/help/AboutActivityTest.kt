/*
 * Robolectric test of the about screen's upgrade offer. It publishes a release through
 * CoreEndpoints, builds AboutActivity, and follows the offer from the version label through the
 * confirmation dialog to the download service. The release is withdrawn after each test.
 */
package com.jalnevik.coincola.ui.help

import android.content.Context
import android.view.View
import android.widget.TextView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.VersionUpgradeBean
import com.jalnevik.coincola.service.DownloadApkService
import com.jalnevik.coincola.lib.utils.AppUtils
import com.jalnevik.coincola.stub.server.CoreEndpoints
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Runs after the test whether it passes or fails, so the published release is not left in
     * place for tests that run later.
     */
    @After
    fun withdrawRelease() = CoreEndpoints.withdrawApk()

    @Test
    fun aNewerReleaseIsOfferedAndItsButtonDownloadsTheInstaller() {
        // Int.MAX_VALUE as the version code means no installed build can have a higher one, so the
        // release always counts as newer.
        CoreEndpoints.publishApk("9.9.9", Int.MAX_VALUE, byteArrayOf(1, 2, 3))
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("V" + AppUtils.getVersionName(), activity.findViewById<TextView>(R.id.tv_version).text)
        val newVersion = activity.findViewById<View>(R.id.la_new_version)
        // The check finishes asynchronously, so the test polls until the row appears. Only then
        // does it read the version name stored in the "device" preferences.
        waitFor { newVersion.visibility == View.VISIBLE }
        assertEquals("9.9.9", app.getSharedPreferences("device", Context.MODE_PRIVATE).getString("latest_version", null))

        // Clicking hides the offer row and opens a dialog. Only that dialog's OK button starts
        // DownloadApkService, which carries the release as a VersionUpgradeBean whose URL must end
        // in .apk.
        newVersion.performClick()
        assertEquals(View.GONE, newVersion.visibility)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.btn_ok).performClick()
        val download = shadowOf(activity).nextStartedService
        assertEquals(DownloadApkService::class.java.name, download.component!!.className)
        assertEquals(true, download.getParcelableExtra<VersionUpgradeBean>(DownloadApkService.EXTRA_VERSION_UPGRADE)!!.url.endsWith(".apk"))
    }
}
