/*
 * Runs the manual review flow for binding an email, with pictures written as PNG files and handed
 * back as picker results. ManualMainlandFirstStepActivity needs both ID sides before Next.
 * ManualLastStepActivity needs a selfie before upload, then passes through two bottom sheets and
 * returns a PENDING review, which the first step hands back to its caller. The review is finally
 * queried through RetrofitClient by type. GraphicsMode NATIVE lets Bitmap.compress write real PNG
 * bytes.
 */
package com.jalnevik.coincola.ui.account.security

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.security.ReviewResultsBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ManualReviewTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Writes a blank 60 by 40 ARGB_8888 bitmap as a PNG into the cache directory and returns a
     * picker result that carries its file uri under "image_uri".
     */
    private fun picture(name: String): Intent {
        val file = File(app.cacheDir, "$name.png")
        file.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Intent().putExtra("image_uri", Uri.fromFile(file))
    }

    private fun pick(activity: Activity, button: Int, name: String) {
        activity.findViewById<View>(button).performClick()
        // nextStartedActivityForResult pops the picker intent that the button started, so that the
        // result is matched to it.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picture(name))
    }

    private fun FragmentActivity.tapSheet(tag: String, button: Int) {
        // The bottom sheet is shown through a fragment transaction, so the test waits until the
        // DialogFragment with that tag has a view.
        waitFor { (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.view != null }
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView().findViewById<View>(button).performClick()
    }

    @Test
    fun theIdPhotosAndSelfieGoToAPendingReviewHandedBackToTheCaller() {
        BackendStandIn.start()
        val token = AccountEndpoints.signUp("mira", "", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        // The first step is opened for the BINDING_EMAIL type with the address to bind.
        val first = Robolectric.buildActivity(ManualMainlandFirstStepActivity::class.java,
            ManualMainlandFirstStepActivity.newIntent(app, "BINDING_EMAIL", "mira@example.com")).setup().get()
        val next = first.findViewById<View>(R.id.next_button)
        pick(first, R.id.front_upload_button, "front")
        // Next stays off with only the front side picked and turns on once the back is picked too.
        assertFalse(next.isEnabled)
        pick(first, R.id.back_upload_button, "back")
        assertTrue(next.isEnabled)
        next.performClick()
        // Next starts the last step for a result, and its intent is both used to build that
        // activity and to forward its result later.
        val lastIntent = shadowOf(first).nextStartedActivityForResult.intent

        val last = Robolectric.buildActivity(ManualLastStepActivity::class.java, lastIntent).setup().get()
        val upload = last.findViewById<View>(R.id.btn_upload)
        // Upload stays off until a selfie has been picked.
        assertFalse(upload.isEnabled)
        pick(last, R.id.btn_pick, "selfie")
        upload.performClick()
        // A blank picture shows no face: the user is asked first, and submits anyway.
        last.tapSheet("UploadErrorBottomSheet", R.id.negative)
        last.tapSheet("UploadSuccessBottomSheet", R.id.tv_positive)
        waitFor { last.isFinishing }
        val result = shadowOf(last).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(last).resultCode)
        // The review comes back as a ReviewResultsBean under REVIEW_STATUS_BEAN_KEY.
        val review = result.getParcelableExtra<ReviewResultsBean>(ManualLastStepActivity.REVIEW_STATUS_BEAN_KEY)!!
        assertEquals("PENDING", review.status)

        // Forwarding the last step's result makes the first step finish and pass the review on
        // under "review_status_bean".
        shadowOf(first).receiveResult(lastIntent, Activity.RESULT_OK, result)
        assertTrue(first.isFinishing)
        assertEquals("PENDING", shadowOf(first).resultIntent
            .getParcelableExtra<ReviewResultsBean>("review_status_bean")!!.status)
        // The review can be queried by type: BINDING_EMAIL returns PENDING, while REBINDING_EMAIL,
        // which was never submitted, returns no data.
        val query = runBlocking { RetrofitClient.instance.validateApi.queryManualReview("BINDING_EMAIL") }!!
        assertEquals("PENDING", query.data!!.status)
        assertEquals(null, runBlocking { RetrofitClient.instance.validateApi.queryManualReview("REBINDING_EMAIL") }!!.data)
    }
}
