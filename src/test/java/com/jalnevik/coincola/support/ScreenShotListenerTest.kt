/*
 * Checks that ScreenShotListener reports a new media-store image only when it looks like a
 * screenshot, and only once for the same image. MediaProvider is registered under
 * MediaStore.AUTHORITY and answers every query with its last added row. addImage appends a row,
 * notifies the images URI, then pumps the main looper until queries stop arriving. The test adds a
 * screenshot path twice with the same id and then a camera path; only the first should reach the
 * callback, as a content URI with its id.
 */
package com.jalnevik.coincola.support

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import com.jalnevik.coincola.lib.utils.SystemUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenShotListenerTest {

    /** The media store, holding the images the test puts in it, newest last. */
    class MediaProvider : ContentProvider() {
        /**
         * Each row is id, path, time added, width and height. This must match the listener's
         * projection in length and order, since MatrixCursor.addRow rejects a row of another
         * length.
         */
        val rows = ArrayList<Array<Any>>()
        /**
         * Volatile because queries run on a background thread while the test reads the count on
         * its own thread.
         */
        @Volatile var queries = 0

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { rows.lastOrNull()?.let { addRow(it) } }.also { queries++ }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun aNewScreenshotIsHandedOnOnceAndAnOtherImageIsNot() {
        val media = Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val taken = ArrayList<Uri>()
        ScreenShotListener(activity, activity.lifecycle, object : ScreenShotListener.OnScreenshotListener {
            override fun onScreenshotTaken(imagePath: Uri) {
                taken.add(imagePath)
            }
        })
        val (width, height) = SystemUtils.getScreenDisplay(activity)
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        fun addImage(id: Long, path: String) {
            // The width and height are the screen's and the time is now, so the row looks like a
            // fresh full-screen image.
            media.rows.add(arrayOf(id, path, System.currentTimeMillis(), width, height))
            val queried = media.queries
            activity.contentResolver.notifyChange(images, null)
            // The query runs on Dispatchers.IO, and a screenshot comes back to the main thread.
            var deadline = System.currentTimeMillis() + 2_000
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                // Before the first query after the notify, the wait lasts up to two seconds. Once
                // a query has arrived, the deadline drops to at most 200 ms later, leaving time
                // for the result to be posted back to the main thread.
                if (media.queries == queried) Thread.sleep(10)
                else deadline = minOf(deadline, System.currentTimeMillis() + 200).also { Thread.sleep(10) }
            }
        }
        addImage(7, "/sdcard/Pictures/Screenshots/Screenshot_20260101.png")
        // The same id again must not be reported a second time.
        addImage(7, "/sdcard/Pictures/Screenshots/Screenshot_20260101.png")
        // This path is not under a screenshots folder, so the listener is expected to skip it.
        addImage(8, "/sdcard/DCIM/Camera/IMG_1.jpg")

        assertEquals(listOf(ContentUris.withAppendedId(images, 7)), taken)
    }
}
