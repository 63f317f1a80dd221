package com.jalnevik.coincola.ui.account

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.stub.server.HomeEndpoints
import com.jalnevik.coincola.stub.server.KycEndpoints
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer
import com.jalnevik.coincola.ui.account.login.RenameActivity
import com.jalnevik.coincola.ui.account.pic.CropImageActivity
import com.jalnevik.coincola.ui.account.pic.SelectPicActivity
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.ui.personal.MyPersonalActivity
import com.jalnevik.coincola.ui.redpacket.RedPacketActivity
import com.jalnevik.coincola.view.TitleView
import com.jalnevik.coincola.waitFor
import device.DeviceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import session.UserSession
import java.io.File
import java.time.Duration

/** The account tab, opened as a link's intent opens it (page_index 4), signed in to a new account of the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UserFragmentTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** The gallery: one photo, a 300x200 red JPEG. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        // Returns the same single row whatever uri, selection or sort is asked for. Its values are
        // placed in the column order of the caller's projection.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { addRow(arrayOf(1L, "red.jpg", 1000L, 5L, "Camera")) }
        // Rewrites the JPEG into the cache directory on every call and hands it back read-only, so
        // each reader gets a fresh copy.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = File(context!!.cacheDir, "red.jpg")
            file.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: Uri): String = "image/jpeg"
        // `insert`, `delete` and `update` change nothing and report no rows, since the tests only
        // read from the gallery.
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Signs a new account in, its nickname known only to the stand-in. */
    private fun signIn(nickname: String): String {
        BackendStandIn.start()
        val token = AccountEndpoints.signUp(nickname, "$nickname@example.com", "secret1")
        // The nickname is passed as null, so a nickname on the tab can only have come from the
        // server's profile.
        UserSession.getInstance().signIn(token, AccountEndpoints.id(token), null, null, null, null, true)
        return token
    }

    private fun open(nickname: String): Pair<MainActivity, UserFragment> {
        // `MainActivity` is built only after app config has finished loading.
        waitFor { AppConfig.instance.isInitialized() }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Index 4 in `EXTRA_PAGE_INDEX` selects the account tab, delivered as a new intent the way
        // a link would deliver it.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PAGE_INDEX, 4))
        val main = controller.get()
        waitFor { main.supportFragmentManager.fragments.any { it is UserFragment && it.isVisible } }
        val page = main.supportFragmentManager.fragments.first { it is UserFragment } as UserFragment
        // Waiting for the nickname shows the profile request has completed and been painted.
        waitFor { page.text(R.id.tv_nickname) == nickname }
        return main to page
    }

    private fun UserFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun UserFragment.tap(id: Int) = requireView().findViewById<View>(id).performClick()
    /**
     * Robolectric's `nextStartedActivity` removes the intent it returns, so each call checks the
     * next launch only.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity.component!!.className
    /**
     * Fails unless the next launch is `WebActivity`, then returns the url it was given.
     */
    private fun Activity.url() = shadowOf(this).nextStartedActivity.also { assertEquals(WebActivity::class.java.name, it.component!!.className) }
        .getStringExtra("url")!!

    @Test
    fun theTabShowsTheServersProfileAndItsRowsOpenTheirScreens() {
        HomeEndpoints.publish("en", "translations", mapOf("redPacket" to "Invite friends, get red packets"))
        CoreEndpoints.clearCoupons()
        // One id is past what an Int holds.
        listOf("81" to "ACTIVE", "8200000000" to "ACTIVE", "83" to "USED").forEach { CoreEndpoints.grantCoupon(it.first, it.second) }
        val token = signIn("acctTab1")
        KycEndpoints.setLevel1(token, "PENDING")
        val (main, page) = open("acctTab1")
        waitFor { page.text(R.id.tv_coupon_count) == app.getString(R.string.coupon_count, "2") &&
            page.text(R.id.tv_kyc_stage) == app.getString(R.string.kyc_result_pending) }
        // The review passes while the app runs: back on the tab, the label goes; a main screen opened
        // anew paints the level-1 status last loaded at once (not the profile's VERIFIED, "Not verified").
        KycEndpoints.setLevel1(token, "SUCCESS")
        // Tapping tab 0 and then tab 4 leaves the account tab and comes back to it, which triggers
        // a reload of the status.
        main.findViewById<ViewGroup>(R.id.main_tab_bar).run { getChildAt(0).performClick(); getChildAt(4).performClick() }
        waitFor { page.requireView().findViewById<View>(R.id.tv_kyc_stage).visibility == View.GONE }
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
            .newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PAGE_INDEX, 4)).get()
        // No wait here: the label must already be gone when the new main screen is built.
        assertEquals(View.GONE, again.findViewById<View>(R.id.tv_kyc_stage).visibility)

        page.tap(R.id.iv_edit)
        assertEquals(RenameActivity::class.java.name, main.next())
        page.tap(R.id.layout_login_state)
        assertEquals(MyPersonalActivity::class.java.name, main.next())
        // The invite and follow-us rows open their web pages; the red-packet hub's invite button its hybrid page.
        page.tap(R.id.layout_invitation)
        assertEquals(ActivityContentHelper.getWebBaseUrl() + "w/affiliate?utm_source=cc&utm_medium=app_mine", main.url())
        page.tap(R.id.layout_follow_us)
        assertEquals(ActivityContentHelper.getWebBaseUrl() + "w/join-community", main.url())
        page.tap(R.id.layout_red_packet)
        // The red-packet screen needs the published translation, so the test waits until the home
        // config holds it before building that activity.
        waitFor { DeviceUtils.getHomeConfig()?.translations?.redPacket != null }
        // Builds the hub from the intent the row tap started.
        val hub = Robolectric.buildActivity(RedPacketActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        hub.findViewById<View>(R.id.invite_view).performClick()
        assertTrue(hub.url().endsWith("/red-packet/invite"))

        // Signed out elsewhere, the tab offers sign-in.
        UserSession.getInstance().clearSession()
        waitFor { page.requireView().findViewById<View>(R.id.layout_logout_state).visibility == View.VISIBLE }
        page.tap(R.id.layout_logout_state)
        assertEquals(LoginRegisterContainer::class.java.name, main.next())
    }

    @Test
    fun aGalleryPhotoCroppedToASquareBecomesTheAvatar() {
        // Registers `Gallery` as the provider for the media store authority, so the picker's
        // queries and file opens reach it.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        // Granting `READ_MEDIA_IMAGES` lets the picker list photos.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val token = signIn("acctPic1")
        val (main, page) = open("acctPic1")
        page.tap(R.id.iv_avatar)
        // The dialog belongs to the fragment's child fragment manager and shows asynchronously, so
        // the test waits for its view.
        waitFor { (page.childFragmentManager.findFragmentByTag("SetAvatarDialog") as? DialogFragment)?.view != null }
        (page.childFragmentManager.findFragmentByTag("SetAvatarDialog") as DialogFragment).requireView()
            .findViewById<View>(R.id.albums_button).performClick()

        val pickIntent = shadowOf(main).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(SelectPicActivity::class.java, pickIntent).setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.rv_image)
        waitFor { grid.adapter!!.itemCount == 2 } // the camera tile, then the photo
        // Measuring and laying out the grid makes it create its row views. Child 1 is the photo,
        // after the camera tile.
        grid.apply { measure(0, 0); layout(0, 0, 1080, 2000) }.getChildAt(1).performClick()

        val cropIntent = shadowOf(picker).nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        // Shown once the photo has loaded and faded in; frames need the clock to move.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); crop.findViewById<View>(R.id.crop_view).alpha == 1f }
        // The title bar's right-hand text is the control that confirms the crop.
        crop.findViewById<TitleView>(R.id.title_bar).getTitleRightText().performClick()
        waitFor { crop.isFinishing }
        val cropped = shadowOf(crop).resultIntent
        val square = BitmapFactory.decodeFile(cropped.getParcelableExtra<Uri>(CropImageActivity.EXTRA_OUTPUT_URI)!!.path)
        // Whatever the 300x200 source, the output is expected to be a 120x120 square.
        assertEquals(120 to 120, square.width to square.height)

        // Passes each result back by hand: the crop result to the picker, then the picker's result
        // to the main screen, as the launches nested.
        shadowOf(picker).receiveResult(cropIntent, Activity.RESULT_OK, cropped)
        shadowOf(main).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        waitFor { UserSession.getInstance().avatar.isNotEmpty() }
        assertEquals(AccountEndpoints.avatar(token), UserSession.getInstance().avatar)
    }
}
