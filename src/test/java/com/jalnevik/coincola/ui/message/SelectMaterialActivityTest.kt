/*
 * Drives SelectMaterialActivity under Robolectric against a Gallery content provider registered
 * for MediaStore.AUTHORITY, whose rows fill the album grid. Each test calls open first. open sets
 * how many images Gallery reports, grants READ_MEDIA_IMAGES before setup, and waits until the
 * grid's adapter holds exactly that many items. pick and send then act on the laid-out grid and
 * the title bar. names reads the result intent's SELECTED_PHOTOS_KEY list, which shows what came
 * back and in what order. Gallery.images is static state shared by all tests, so open must run
 * before anything queries the provider.
 */
package com.jalnevik.coincola.ui.message

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.MaterialBean
import com.jalnevik.coincola.view.TitleView
import com.jalnevik.coincola.view.toast.CustomToast
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SelectMaterialActivityTest {

    /** The gallery: n images, the odd ones in a "Camera" folder, the even ones in "Download". */
    class Gallery : ContentProvider() {
        companion object {
            /**
             * Set by open before the provider is registered. query reads it on every call, so a
             * value set later still changes the next query.
             */
            var images = 0
        }
        override fun onCreate() = true
        /**
         * Ignores uri, selection, args and sort, and builds a MatrixCursor from the caller's
         * projection. Each row's six values are bound by position, and MatrixCursor.addRow rejects
         * a row whose length differs from the projection's column count. Rows run from images down
         * to 1, so with images = 4 the cursor yields img4, img3, img2, img1.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                // For i = 3 the row is 3, img3.jpg, 1000, 1 (3 % 2), Camera, 3. For i = 4 the
                // fourth value is 0 and the folder is Download.
                for (i in images downTo 1) addRow(arrayOf(i.toLong(), "img$i.jpg", 1000L, (i % 2).toLong(), if (i % 2 == 1) "Camera" else "Download", i.toLong()))
            }
        /**
         * The gallery is read-only: type is null and writes report nothing inserted, deleted or
         * updated.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** As the order chat opens it: the album once the images permission is granted. */
    private fun open(images: Int): SelectMaterialActivity {
        Gallery.images = images
        // Registered before the activity is built, so any query it makes during setup finds the
        // provider.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val controller = Robolectric.buildActivity(SelectMaterialActivity::class.java)
        // Granted on the application before setup() drives the lifecycle, so the permission is
        // already held when the activity starts.
        shadowOf(controller.get().application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val activity = controller.setup().get()
        // The grid may fill after setup returns. Waiting for exactly images items keeps the tests
        // from picking in a half-loaded list.
        waitFor { activity.grid().adapter!!.itemCount == images }
        return activity
    }

    /**
     * The album grid that pick lays out and taps.
     */
    private fun Activity.grid() = findViewById<RecyclerView>(R.id.rv_material)
    /** Taps the pick mark of the image at position, laid out as the next frame would. */
    private fun Activity.pick(position: Int) = grid().apply { measure(0, 0); layout(0, 0, 1080, 20000) }.getChildAt(position).findViewById<View>(R.id.iv_select).performClick()
    /**
     * The title bar's right text acts as the send button: the tests read its enabled state and
     * label, and click it.
     */
    private fun Activity.send() = findViewById<TitleView>(R.id.title_bar).getTitleRightText()

    /**
     * Maps the parcelled picks back to file names. The !! fails the test when the result carries
     * no list under SELECTED_PHOTOS_KEY.
     */
    private fun Intent.names() = getParcelableArrayListExtra<MaterialBean>(SelectMaterialActivity.SELECTED_PHOTOS_KEY)!!.map { it.name }

    @Test
    fun picksPhotosFromTheAlbumAndReturnsThemInTheOrderPicked() {
        // Four images, so grid position 0 holds img4, since Gallery lists them from the highest
        // number down.
        val activity = open(4)
        // With nothing picked, send is disabled.
        assertFalse(activity.send().isEnabled)
        // Position 2 is img2 and position 0 is img4, so the picks go img2 first, then img4.
        activity.pick(2)
        activity.pick(0)
        // The label is the send string followed by the pick count over the limit of 9.
        assertEquals(app(R.string.otc_trade_chat_send) + "(2/9)", activity.send().text.toString())
        // The Camera folder holds the odd images; the picks stay.
        activity.findViewById<TextView>(R.id.tv_bucket_name).performClick()
        // The bucket list is laid out so that child 2 exists; the next assertion checks that this
        // child is Camera.
        activity.findViewById<RecyclerView>(R.id.rv_bucket).apply { measure(0, 0); layout(0, 0, 1080, 2000) }.getChildAt(2).performClick()
        assertEquals("Camera", activity.findViewById<TextView>(R.id.tv_bucket_name).text.toString())
        // Camera holds only img1 and img3, hence two items. The two picks, both in Download, stay
        // selected.
        assertEquals(2, activity.grid().adapter!!.itemCount)
        activity.send().performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result keeps the order of picking, img2 then img4, not grid order.
        assertEquals(listOf("img2.jpg", "img4.jpg"), shadowOf(activity).resultIntent.names())
    }

    @Test
    fun thePreviewPagesThePickedPhotosAndCanUnpickOne() {
        // Three images, so the grid reads img3, img2, img1.
        val activity = open(3)
        activity.pick(0)
        // The picks are img3, then img2.
        activity.pick(1)
        activity.findViewById<TextView>(R.id.tv_preview).performClick()
        // The preview fragment attaches after the click, so the test waits for its view to exist
        // before reading it.
        waitFor { activity.supportFragmentManager.findFragmentByTag("PreviewPhotosFragment")?.view != null }
        val preview = activity.supportFragmentManager.findFragmentByTag("PreviewPhotosFragment")!!.requireView()
        val title = preview.findViewById<TitleView>(R.id.title_view)
        val box = preview.findViewById<CheckBox>(R.id.cb_selected)
        assertEquals(true, box.isChecked)
        box.performClick() // unpicks img3, the first page
        assertFalse(box.isChecked)
        // With img3 unpicked, one pick remains, and the preview's own title bar shows the count.
        assertEquals(app(R.string.otc_trade_chat_send) + "(1/9)", title.getTitleRightText().text.toString())
        title.getTitleRightText().performClick()
        // Sending from the preview returns only the pick still checked.
        assertEquals(listOf("img2.jpg"), shadowOf(activity).resultIntent.names())
    }

    @Test
    fun aTenthPhotoIsRefused() {
        // Ten images, one more than the limit of 9.
        val activity = open(10)
        // Called before the picks, so the dialog read below comes from them.
        CustomToast.cancelAll()
        (0 until 10).forEach { activity.pick(it) }
        // The tenth pick is refused with the max-count message formatted with 9, shown in a
        // dialog's tv_message.
        assertEquals(app(R.string.common_select_photo_max_count).format(9),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message).text.toString())
        activity.send().performClick()
        // Only the first nine picks reach the result.
        assertEquals(9, shadowOf(activity).resultIntent.names().size)
    }

    /**
     * Expected labels come from the same string resources the activity uses.
     */
    private fun app(id: Int) = RuntimeEnvironment.getApplication().getString(id)
}
