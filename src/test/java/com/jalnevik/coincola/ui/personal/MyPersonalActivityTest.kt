/*
 * Follows the path from the main screen's Mine tab to the user's own page, and from there to
 * sharing and ad management. The server is started and an account signed up. Its token and id are
 * written into user_session so the app starts signed in, and four sell ads and one buy ad are
 * seeded. Each screen is built from the intent that the previous screen started, taken from its
 * Robolectric shadow.
 */
package com.jalnevik.coincola.ui.personal

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.stub.server.SocialEndpoints
import com.jalnevik.coincola.support.base.Resource
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.ad.manage.AdPublishManageActivity
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyPersonalActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun theMineTabOpensOnesOwnPageWhichSharesAndManagesTheAds() {
        BackendStandIn.start()
        val token = AccountEndpoints.signUp("Quinn", "quinn@example.com", "secret1")
        val quinn = AccountEndpoints.id(token)
        // commit writes synchronously, so the token and id are stored before MainActivity is
        // built.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("user_id", quinn).commit()
        for (i in 1..4) SocialEndpoints.addAd(quinn, "q-sell$i", "SELL", "BTC", "9100$i")
        SocialEndpoints.addAd(quinn, "q-buy1", "BUY", "USDT", "1.35")

        // The Mine tab's header opens the signed-in user's own page.
        waitFor { AppConfig.instance.isInitialized() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.selectTab(4)
        waitFor { main.findViewById<View>(R.id.layout_login_state)?.isShown == true }
        main.findViewById<View>(R.id.layout_login_state).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MyPersonalActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(MyPersonalActivity::class.java, intent).setup().get()
        waitFor { page.findViewById<TextView>(R.id.tv_name).text.toString() == "Quinn" }
        // The trust and block buttons are hidden because the page shows the user's own profile.
        assertEquals(View.GONE, page.findViewById<View>(R.id.trust_button).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.block_button).visibility)
        // Five rows means all four sell ads plus the buy ad: the page itself applies no cap.
        waitFor { page.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount == 5 }

        // The share card gets the profile and at most three ads a side, sell ads first.
        waitFor { page.viewModel.adsResult.value is Resource.Success }
        page.findViewById<View>(R.id.share_button).performClick()
        val share = shadowOf(page).nextStartedActivity
        assertEquals(PersonalShareActivity::class.java.name, share.component!!.className)
        // Only the first three of the four sell ads pass the cap, in seeding order, followed by
        // the single buy ad.
        assertEquals(listOf("q-sell1", "q-sell2", "q-sell3", "q-buy1"),
            share.getParcelableArrayListExtra<MyAdvertisementItemBean>("AdvertisementList")!!.map { it.id })

        page.findViewById<View>(R.id.ad_manage_button).performClick()
        assertEquals(AdPublishManageActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }
}
