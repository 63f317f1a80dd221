/*
 * Opens the red packet share screen for a hand-built send response, then checks its theme pager
 * and link sharing. The test waits for the pager's adapter to be set. The adapter maps the pager's
 * looped positions back to real theme indices. Moving two pages forward puts another theme on
 * screen. The share button then starts a chooser, and the inner intent's text must contain that
 * theme's wording and end with the packet URL.
 */
package com.jalnevik.coincola.ui.redpacket

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.response.redpacket.SendRedPacketResponse
import com.jalnevik.coincola.ui.redpacket.adapter.RedPacketThemeAdapter
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareRedPacketActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()


    @Test
    fun aSentPacketIsSharedAsTheLinkOfTheThemeShown() {
        val packet = SendRedPacketResponse().apply {
            crypto_currency = "BTC"; name = "Ann"; number = "3"; quantity = "0.003"
            url = "https://share.example/red-packet/1"; wishes = "Good luck"; type = 0
        }
        val activity = Robolectric.buildActivity(ShareRedPacketActivity::class.java,
            ShareRedPacketActivity.newIntent(app, packet)).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.theme_pager)
        // Waits until the screen has attached the theme adapter to the pager.
        waitFor { pager.adapter != null }

        // Five themes in a loop, starting at its centre on the first theme.
        val themes = pager.adapter as RedPacketThemeAdapter
        assertEquals(5, themes.realCount)
        // getRealPosition folds the large starting item back to 0, the first theme.
        assertEquals(0, themes.getRealPosition(pager.currentItem))
        assertEquals("0.003 BTC in 3 red packets, share them with your friends",
            activity.findViewById<TextView>(R.id.share_tip_text).text.toString())

        // The link of the theme on screen.
        pager.currentItem = pager.currentItem + 2
        activity.findViewById<TextView>(R.id.share_link_button).performClick()
        // The started intent is a chooser that wraps the share intent under EXTRA_INTENT, so the
        // text is read from the inner intent.
        val link = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = link.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text is also the assertion message, so a failure prints what was shared.
        assertTrue(text, text.contains("Happy holidays") && text.endsWith(packet.url))

    }
}
