/*
 * Drives the KYC container screen under Robolectric. A fresh account is signed up, its token is
 * stored in the user_session preferences, and the activity is built so that it loads the level
 * states itself. The test first checks that level 2 is locked behind level 1, how the trade limits
 * read, and that Verify on level 1 starts KycLevel1Activity with an INIT task state. It then marks
 * level 1 SUCCESS through KycEndpoints and checks that a newly built container shows level 1
 * completed and level 2 open.
 */
package com.jalnevik.coincola.ui.account.kyc

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.kyc.KycTaskStateResponse
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.KycEndpoints
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KycContainerActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun levelsShowTheirStatesAndLimitsAndVerifyOpensLevel1() {
        val token = AccountEndpoints.signUp("kyc1", "kyc1@example.com", "secret1")
        // commit writes synchronously, so the token is in place before the activity below is built
        // and reads the session.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        val activity = Robolectric.buildActivity(KycContainerActivity::class.java, KycContainerActivity.createIntent(app, null)).setup().get()
        val level1 = activity.findViewById<View>(R.id.la_level1)
        val level2 = activity.findViewById<View>(R.id.la_level2)
        // The level states arrive asynchronously, so waitFor polls until level 1's Verify button
        // is shown before anything is asserted on these views.
        waitFor { level1.findViewById<View>(R.id.btn_verify).visibility == View.VISIBLE }
        // Level 2 waits for level 1; the limits read as quantity, currency and period.
        assertFalse(level2.findViewById<View>(R.id.btn_verify).isEnabled)
        // The limit text is filled later than the buttons, so the test waits for it separately
        // before comparing the exact strings.
        waitFor { level1.findViewById<TextView>(R.id.tv_otc_trade_limit).text.isNotEmpty() }
        assertEquals("2K USDT daily", level1.findViewById<TextView>(R.id.tv_otc_trade_limit).text.toString())
        assertEquals("Unlimited", level2.findViewById<TextView>(R.id.tv_otc_trade_limit).text.toString())

        level1.findViewById<View>(R.id.btn_verify).performClick()
        // peekNextStartedActivity leaves the intent in the queue, so nextStartedActivity on the
        // next line can still take it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(KycLevel1Activity::class.java.name, started.component!!.className)
        // The task state travels as a parcelable extra under "kyc_task_state", and its task_status
        // is what the level 1 flow receives.
        assertEquals("INIT", started.getParcelableExtra<KycTaskStateResponse>("kyc_task_state")!!.task_status)

        // Once level 1 succeeded, its state shows completed and level 2 can start.
        KycEndpoints.setLevel1(token, "SUCCESS")
        // The first activity is not refreshed after setLevel1, so a second container is built to
        // load the states anew.
        val again = Robolectric.buildActivity(KycContainerActivity::class.java, KycContainerActivity.createIntent(app, null)).setup().get()
        val l1 = again.findViewById<View>(R.id.la_level1)
        waitFor { l1.findViewById<View>(R.id.la_completed).visibility == View.VISIBLE }
        // A completed level hides its Verify button instead of disabling it, while level 2's
        // button turns enabled.
        assertEquals(View.GONE, l1.findViewById<View>(R.id.btn_verify).visibility)
        assertTrue(again.findViewById<View>(R.id.la_level2).findViewById<View>(R.id.btn_verify).isEnabled)
    }
}
