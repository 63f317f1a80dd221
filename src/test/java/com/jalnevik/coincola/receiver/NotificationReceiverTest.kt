/*
 * Sends explicit broadcasts to the notification receivers through the application and reads the
 * activities they started from the application's shadow. A chat notification is expected to start
 * two activities: MainActivity, and OrderDetailActivity carrying the chat id. A wallet
 * notification is expected to open WalletOperatorActivity for BTC with the OTC asset type.
 */
package com.jalnevik.coincola.receiver

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.message.OrderDetailActivity
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The order-chat and wallet notifications' explicit broadcasts. */
@RunWith(RobolectricTestRunner::class)
class NotificationReceiverTest {

    /**
     * Both receivers are reached through this application, and its shadow records the starts.
     */
    private val app = ApplicationProvider.getApplicationContext<ColaApplication>()

    /**
     * sendBroadcast only queues delivery; idling the main looper runs the receiver before the
     * caller checks the started activities.
     */
    private fun send(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aChatNotificationOpensTheOrderAboveTheMainScreen() {
        send(Intent(app, NotificationReceiver::class.java).putExtra(NotificationReceiver.CHAT_ID, "chat42"))
        // Two starts are taken off the queue and keyed by class name, so their order does not
        // matter. A missing start fails at the !! on the null intent.
        val started = List(2) { shadowOf(app).nextStartedActivity }.associateBy { it.component!!.className }
        assertEquals(setOf(MainActivity::class.java.name, OrderDetailActivity::class.java.name), started.keys)
        assertEquals("chat42", started[OrderDetailActivity::class.java.name]!!.getStringExtra("chat_id"))
    }

    @Test
    fun aWalletNotificationOpensTheBitcoinC2cWallet() {
        send(Intent(app, NotificationWalletReceiver::class.java))
        // Only the first start is read; the wallet receiver is expected to open a single activity.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WalletOperatorActivity::class.java.name, started.component!!.className)
        assertEquals("BTC", started.getStringExtra("symbol"))
        assertEquals("OTC", started.getStringExtra("asset_type"))
    }
}
