/*
 * Sends an explicit broadcast to NotificationInviteReceiver and expects it to start WebActivity on
 * the affiliate page under the web base URL, with tracking query parameters.
 * FLAG_ACTIVITY_NEW_TASK must be set, since the start is made from a non-activity context.
 */
package com.jalnevik.coincola.receiver

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.ui.common.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationInviteReceiverTest {

    @Test
    fun inviteBroadcastOpensTheAffiliatePage() {
        val app = ApplicationProvider.getApplicationContext<ColaApplication>()
        app.sendBroadcast(Intent(app, NotificationInviteReceiver::class.java))
        // Robolectric delivers the broadcast on the main looper, so it is idled before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle()

        val started = shadowOf(app).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        assertEquals(ActivityContentHelper.getWebBaseUrl() + "w/affiliate?utm_source=cc&utm_medium=app_mine",
            started.getStringExtra("url"))
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
