/*
 * Checks that BaseActivity shows an in-app banner for a message broadcast while it is resumed,
 * removes the banner when it is clicked, and shows none after the activity is paused. message
 * sends EventBus.ACTION_MESSAGE_RECEIVED with a NotificationBean through BroadcastUtils, then
 * idles the main looper so the receiver runs before the assertions.
 */
package com.jalnevik.coincola.support.base

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.notification.NotificationBean
import com.jalnevik.coincola.event.EventBus
import com.jalnevik.coincola.utils.BroadcastUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    private fun message(activity: BaseActivity, content: String) {
        BroadcastUtils.send(activity, Intent(EventBus.ACTION_MESSAGE_RECEIVED)
            .putExtra("NotificationBean", NotificationBean("New message", content, "cc://app.example/otc/order?chat_id=seller9")))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun messageShowsTheInAppBannerOnlyWhileTheScreenIsInFront() {
        val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val activity = controller.get()
        // With a bare content view, R.id.tv_content can only come from the banner.
        activity.setContentView(View(activity))

        message(activity, "Paid, please release")
        val content = activity.findViewById<TextView>(R.id.tv_content)
        assertEquals("Paid, please release", content.text.toString())
        (content.parent as View).performClick()
        assertNull(activity.findViewById(R.id.tv_content))

        // Once paused, the same kind of broadcast must not add a banner.
        controller.pause()
        message(activity, "Released")
        assertNull(activity.findViewById(R.id.tv_content))
    }
}
