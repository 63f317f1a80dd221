/*
 * Runs the image browser with native graphics so real PNG files decode, and registers Gallery
 * under the MediaStore authority so saving can be observed. picture writes a blank PNG of a given
 * size to the cache directory; until polls a condition, sleeping and idling the main looper,
 * because loading and saving finish off the main thread. The test checks the page indicator, that
 * each page decodes its own file, that Save writes the page on screen to the gallery under a .jpeg
 * name, and that a tap closes the browser.
 */
package com.jalnevik.coincola.ui.common

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.github.chrisbanes.photoview.PhotoView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.ImageBrowserBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageBrowseActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The device's gallery: each picture inserted gets a file of its own. */
    class Gallery : ContentProvider() {
        // Maps each display name to its file; mutableMapOf keeps insertion order, which openFile
        // relies on.
        val files = mutableMapOf<String, File>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            files[values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)] = File.createTempFile("gallery", ".png")
            // The new id is the entry count, so the first insert gets id 1.
            return ContentUris.withAppendedId(uri, files.size.toLong())
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files.values.elementAt(ContentUris.parseId(uri).toInt() - 1), ParcelFileDescriptor.MODE_WRITE_ONLY)
        // Any update reports one changed row.
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?) = 1
        override fun delete(uri: Uri, where: String?, args: Array<out String>?) = 0
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = "image/png"
    }

    /**
     * Files are named by width, so pictures of different widths never share a file.
     */
    private fun picture(width: Int, height: Int) = ImageBrowserBean().apply {
        val file = File(app.cacheDir, "picture$width.png")
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        originUri = Uri.fromFile(file)
    }

    private fun until(condition: () -> Boolean) {
        // Ten-second limit before check throws.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            // Runs the callbacks that background work posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** As CreateTicketActivity opens it: the attachments page by page, the one shown is saved, a tap closes. */
    @Test
    fun showsTheImagesSavesTheOneShownAndClosesOnATap() {
        // Registered before the activity starts so the save reaches this provider.
        val gallery = Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        // Start index 1 opens on the second picture, hence "2/2".
        val intent = ImageBrowseActivity.newIntent(app, arrayListOf(picture(40, 30), picture(20, 50)), 1)
        val activity = Robolectric.buildActivity(ImageBrowseActivity::class.java, intent).setup().get()
        val indicator = activity.findViewById<TextView>(R.id.tv_indicator)
        assertEquals("2/2", indicator.text.toString())

        val pages = { activity.supportFragmentManager.fragments.map { it.requireView() as PhotoView } }
        // Pages load asynchronously; both must be present and decoded.
        until { pages().size == 2 && pages().all { it.drawable != null } }
        // Widths 40 and 20 show that each page loaded its own file.
        assertEquals(setOf(40, 20), pages().map { it.drawable.intrinsicWidth }.toSet())

        // Page 0 is the 40 × 30 picture, and the indicator follows the move.
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 0
        assertEquals("1/2", indicator.text.toString())
        // Granted before Save so the save goes ahead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.findViewById<TextView>(R.id.btn_save).performClick()
        // The insert creates an empty file, so a non-empty one means the bitmap was written.
        until { gallery.files.values.any { it.length() > 0 } }
        // single() also checks that exactly one picture was saved.
        val saved = BitmapFactory.decodeFile(gallery.files.values.single().path)
        // The saved picture has the 40 × 30 size of the page on screen, not the other one.
        assertEquals(40 to 30, saved.width to saved.height)
        assertTrue(gallery.files.keys.single().endsWith(".jpeg"))
        // The success toast comes after the write, so it is awaited as well.
        until { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_message)?.text == app.getString(R.string.pic_save_succeed) }

        val page = pages().first { it.drawable.intrinsicWidth == 40 }
        // Down and up 50 ms apart at the same spot make a single tap.
        val time = SystemClock.uptimeMillis()
        page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        page.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        // A second of idling lets a tap handler that waits out the double-tap window run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)
    }
}
