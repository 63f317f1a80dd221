/*
 * Drives the app's start-up and main screen. The splash opens the guide on first launch and
 * MainActivity afterwards, each bottom tab shows its fragment, and a deep link and a tapped push
 * notification open their screens. It also checks that a coupon granted to a signed-in user shows
 * the welfare tip over the mine tab. next waits with waitFor until the given activity has started
 * another and returns that intent. Most tests first wait for AppConfig to be initialized, which
 * the Application starts on its own.
 */
package com.jalnevik.coincola.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.AppUtils
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.receiver.RongPushMessageReceiver
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.ui.account.UserFragment
import com.jalnevik.coincola.ui.ad.AdContainerFragment
import com.jalnevik.coincola.ui.coupons.CouponsContainerActivity
import com.jalnevik.coincola.ui.exchange.ExchangeContainerFragment
import com.jalnevik.coincola.ui.home.HomeFragment
import com.jalnevik.coincola.ui.redpacket.RedPacketActivity
import com.jalnevik.coincola.ui.start.GuideActivity
import com.jalnevik.coincola.ui.start.SplashActivity
import com.jalnevik.coincola.ui.wallet.WalletContainerFragment
import com.jalnevik.coincola.waitFor
import io.rong.push.PushType
import io.rong.push.notification.PushNotificationMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.UserSession

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun next(activity: Activity): Intent {
        var started: Intent? = null
        // nextStartedActivity also removes the intent it returns, so each call sees the following
        // start.
        waitFor { started = shadowOf(activity).nextStartedActivity; started != null }
        return started!!
    }

    @Test
    fun theLauncherShowsTheGuideOnceThenTheMainScreen() {
        waitFor { AppConfig.instance.isInitialized() }
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        assertEquals(GuideActivity::class.java.name, next(splash).component!!.className)
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        guide.findViewById<TextView>(R.id.tv_continue).performClick()
        assertEquals(MainActivity::class.java.name, next(guide).component!!.className)
        // The second splash is expected to go straight to MainActivity, so the test first waits
        // until the stored shown version equals the app's version code.
        waitFor { runBlocking { UserDataStore.getShownVersion() } == AppUtils.getVersionCode() }
        val again = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        assertEquals(MainActivity::class.java.name, next(again).component!!.className)
    }

    @Test
    fun eachTabShowsItsPage() {
        waitFor { AppConfig.instance.isInitialized() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pages = listOf(HomeFragment::class, ExchangeContainerFragment::class, AdContainerFragment::class,
            WalletContainerFragment::class, UserFragment::class)
        for ((index, page) in pages.withIndex()) {
            // The tab index follows the pages list: 0 home, 1 exchange, 2 ads, 3 wallet, 4 user.
            main.selectTab(index)
            // A fragment can be attached yet hidden, so isVisible is required as well as the type.
            waitFor { main.supportFragmentManager.fragments.any { page.isInstance(it) && it.isVisible } }
            assertEquals(index, main.getSelectedTabIndex())
        }
    }

    @Test
    fun aLinkAndAPushTapOpenTheirScreens() {
        val linked = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("cc://app.example/coupon"))).setup().get()
        // A VIEW intent with the coupon link makes MainActivity start the coupons screen.
        assertEquals(CouponsContainerActivity::class.java.name, next(linked).component!!.className)

        val message = PushNotificationMessage("p1", "A red packet for you", null, """{"redirect":"cc://app.example/redpacket"}""")
        // The tap must start MainActivity from the application context. Building MainActivity from
        // that intent then opens RedPacketActivity, named by the redirect in the message's extra
        // JSON.
        RongPushMessageReceiver().onNotificationMessageClicked(app, PushType.GOOGLE, message)
        val tapped = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tapped.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, tapped).setup().get()
        assertEquals(RedPacketActivity::class.java.name, next(main).component!!.className)
    }

    @Test
    fun aNewCouponShowsItsTipOverTheMineTab() {
        // The stub's coupons are cleared so only this coupon is found.
        CoreEndpoints.clearCoupons()
        CoreEndpoints.grantCoupon("9001", "ACTIVE")
        val token = AccountEndpoints.signUp("tipUser", "tipUser@example.com", "secret1")
        UserSession.getInstance().signIn(token, AccountEndpoints.id(token), null, null, null, null, true)
        waitFor { AppConfig.instance.isInitialized() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = main.findViewById<ViewGroup>(R.id.root_layout)
        // The tip is expected as a TextView directly under root_layout with the coupon_welfare
        // text. The looper is idled in each check so the coupon fetch can deliver its result.
        waitFor {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            (0 until root.childCount).any { (root.getChildAt(it) as? TextView)?.text == app.getString(R.string.coupon_welfare) }
        }
    }
}
