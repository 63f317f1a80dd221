/*
 * Opens another user's page and checks its content and its trust and block toggles against the
 * stub server. The viewer is signed in by writing a token and id into user_session. A user is then
 * seeded with two ads and one trade. The intent from PersonalActivity.newIntent must target
 * OtherPersonalActivity for an id that is not the viewer's. After each toggle click, the test
 * polls until the button text, and for block also the server state, shows the change.
 */
package com.jalnevik.coincola.ui.personal

import android.content.Context
import android.os.Looper
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.SocialEndpoints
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
class OtherPersonalActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()


    @Test
    fun anotherUsersPageShowsTheirAdsAndTradesAndTogglesTrustAndBlock() {
        val token = AccountEndpoints.signUp("otto", "otto@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("user_id", AccountEndpoints.id(token)).commit()
        SocialEndpoints.addUser("u42", "Alice", 3)
        SocialEndpoints.addAd("u42", "ad1", "SELL", "BTC", "91000")
        SocialEndpoints.addAd("u42", "ad2", "BUY", "USDT", "1.35")
        SocialEndpoints.addTrade("u42", "t1", "BTC", "0.01")

        val intent = PersonalActivity.newIntent(app, "u42")
        // For an id other than the signed-in user's, newIntent must resolve to the other-user
        // page.
        assertEquals(OtherPersonalActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(OtherPersonalActivity::class.java, intent).setup().get()
        val name = activity.findViewById<TextView>(R.id.tv_name)
        waitFor { name.text.toString() == "Alice" }
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // The two page titles are read from the pager's adapter in English.
        assertEquals(listOf("Published ads", "Trades with him"), (0..1).map { pager.adapter!!.getPageTitle(it).toString() })
        val ads = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Both seeded ads, one sell and one buy, must reach the list.
        waitFor { ads.adapter?.itemCount == 2 }

        val trust = activity.findViewById<CheckedTextView>(R.id.trust_button)
        val block = activity.findViewById<CheckedTextView>(R.id.block_button)
        assertEquals("Trust", trust.text.toString())
        trust.performClick()
        waitFor { trust.text.toString() == "Trusted" }
        // The checked state must follow the text once trust is granted.
        assertTrue(trust.isChecked)
        block.performClick()
        // Blocking is confirmed both on the server and on the button, and the next click undoes
        // it.
        waitFor { SocialEndpoints.isBlocked("u42") && block.text.toString() == "Blocked" }
        block.performClick()
        waitFor { !SocialEndpoints.isBlocked("u42") && block.text.toString() == "Block" }
        // After unblocking, the button is unchecked again.
        assertFalse(block.isChecked)

        // The trades page lists the trades with this user.
        pager.currentItem = 1
        // The trades fragment is found by type rather than by tag, and its list must hold the
        // single seeded trade.
        waitFor {
            activity.supportFragmentManager.fragments.filterIsInstance<TransactionHistoryFragment>()
                .firstOrNull()?.view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount == 1
        }
    }
}
