/*
 * Hands RemoteMessage objects straight to a FirebasePushMessageReceiver built by Robolectric and
 * checks the results. A GENERAL push posts one notification whose tap is an ACTION_VIEW of the
 * redirect, limited to this package. A push carrying rc data but no target ends, after the tap
 * passes through MainActivity, on MainActivity's home tab. onNewToken is expected to report the
 * token to the backend for the signed-in user.
 */
package com.jalnevik.coincola.receiver

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.UserSession

@RunWith(RobolectricTestRunner::class)
class FirebasePushMessageReceiverTest {

    @Test
    fun generalPushBecomesANotificationThatOpensItsLink() {
        val service = Robolectric.buildService(FirebasePushMessageReceiver::class.java).create().get()
        val redirect = "cc://app.example/otc/order?order_id=42"
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("push_type", "GENERAL")
            .addData("redirect", redirect).build())
        // Another push type is RongCloud's: without its "rc" data it is not shown.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("push_type", "ORDER").build())

        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails if the ORDER push also posted a notification, so this also checks that it
        // was dropped. The content intent is a PendingIntent, and its shadow returns the Intent it
        // wraps.
        val tap = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, tap.action)
        assertEquals(Uri.parse(redirect), tap.data)
        assertEquals(service.packageName, tap.`package`)
    }

    @Test
    fun aRongPushWithNoTargetOpensTheHomeTab() {
        val service = Robolectric.buildService(FirebasePushMessageReceiver::class.java).create().get()
        // The rc payload holds only an id, with no link or page to open.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("rc", """{"id":"p7"}""").addData("content", "News").build())
        // Idling runs queued main-looper work before the notification list is read.
        shadowOf(Looper.getMainLooper()).idle()
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Under Robolectric, sending the PendingIntent records the activity start on the
        // application's shadow instead of launching it.
        shadowOf(manager).allNotifications.single().contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { AppConfig.instance.isInitialized() }
        val tapped = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        // MainActivity is built from the tapped intent and is expected to start itself again with
        // the home tab in its extras.
        val main = Robolectric.buildActivity(MainActivity::class.java, tapped).setup().get()
        val home = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // The -1 default makes a missing extra fail instead of matching any tab index.
        assertEquals(MainActivity.TAB_HOME, home.getIntExtra(MainActivity.EXTRA_PAGE_INDEX, -1))
    }

    @Test
    fun aNewTokenIsReportedForTheSignedInUser() {
        val token = AccountEndpoints.signUp("pia", "pia@example.com", "secret1")
        // Signs in through UserSession with a token from AccountEndpoints, so the receiver has a
        // user to report for.
        UserSession.getInstance().signIn(token, AccountEndpoints.id(token), "pia", "pia@example.com", null, null, false)
        Robolectric.buildService(FirebasePushMessageReceiver::class.java).create().get().onNewToken("fcm-pia")
        // The report arrives later, so the test polls AccountEndpoints until the FCM push id
        // matches.
        waitFor { AccountEndpoints.pushId(token, "FCM") == "fcm-pia" }
    }
}
