/*
 * Builds the profile share screen from a hand-made profile and one ad, then checks the share
 * sheet's copy action. Config work is awaited and a referral code is stored in user_prefs_ first,
 * because the copied link carries that code as ref. The test drains the main looper until a dialog
 * shows, then checks the card's name and its single ad row. It finds the copy-link entry by its
 * label anywhere in the dialog's view tree, clicks it and reads the clipboard.
 */
package com.jalnevik.coincola.ui.personal

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.bean.user.ReputationBean
import com.jalnevik.coincola.bean.user.UserProfileBean
import com.jalnevik.coincola.model.network.retrofit.response.user.AuthenticationResponse
import com.jalnevik.coincola.support.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PersonalShareActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun theProfileCardIsSharedWithItsLink() {
        AppTestEnv.awaitWork(app, "config")
        // The signed-in user's invite code goes into the link.
        app.getSharedPreferences("user_prefs_", Context.MODE_PRIVATE).edit().putString("referral_code", "R7").commit()
        val profile = UserProfileBean().apply {
            // created is a time in epoch milliseconds.
            id = "u42"; name = "Alice"; created = 1_600_000_000_000L
            reputation = ReputationBean().apply { trade_count = "3"; trusted_count = "1"; feedback_score = "100" }
            authentication = AuthenticationResponse().apply { email = true; verification_stage = "VERIFIED" }
        }
        // Parsed with the app's shared mapper, so the fields use their wire names;
        // payment_providers is empty and created is 0.
        val ad = JsonUtils.mapper.readValue("""{"id":"ad1","country_code":"SG","crypto_currency":"BTC","currency":"SGD",
            "price":91000,"min_amount":100,"max_amount":5000,"payment_providers":[],"created":0,"type":"SELL",
            "status":"ONLINE","advertisement_type":"GENERAL"}""", MyAdvertisementItemBean::class.java)
        val activity = Robolectric.buildActivity(PersonalShareActivity::class.java,
            PersonalShareActivity.createIntent(app, profile, arrayListOf(ad))).setup().get()

        val deadline = System.currentTimeMillis() + 10_000
        // The sheet may appear after setup returns, so the main looper is drained until a dialog
        // is showing, for at most ten seconds.
        while (ShadowDialog.getLatestDialog()?.isShowing != true) {
            check(System.currentTimeMillis() < deadline) { "no share sheet" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("Alice", activity.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.rv_advertisements).adapter!!.itemCount)

        // The sheet's copy channel copies the profile's link.
        val label = app.getString(R.string.share_copy_link)
        // A depth-first search that returns the first TextView whose text equals the label,
        // because the channel is located by its text rather than by an id.
        fun find(v: View): View? = if (v is TextView && v.text == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied link is the profile link for id u42, with ref set to the stored code R7 and a
        // link source parameter.
        assertEquals("https://share.example/en/user/u42?ref=R7&utm_source=link", copied)
    }
}
