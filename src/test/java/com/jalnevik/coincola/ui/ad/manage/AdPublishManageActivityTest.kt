/*
 * Tests the screen listing the signed-in user's own ads, whose ViewPager holds one list fragment
 * each for all, online and offline. Each test signs an account up through AccountEndpoints, stores
 * its token and id in the session preferences and seeds ads with AdEndpoints. It then opens the
 * screen and polls the list adapters until the asynchronous loads settle. A row's switch changes
 * the ad's status in the record addAd returned and moves the row between pages. The shown helper
 * finds pages by pageStatus, since a new intent or recreation replaces the pager's fragments.
 */
package com.jalnevik.coincola.ui.ad.manage

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.AdEndpoints
import com.jalnevik.coincola.stub.server.PickerEndpoints
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.support.view.dialog.UnifiedAlertDialog
import com.jalnevik.coincola.ui.ad.adapter.AdPublishListAdapter
import com.jalnevik.coincola.ui.ad.publish.AdEditActivity
import com.jalnevik.coincola.ui.common.adapter.FragmentTitlePagerAdapter
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Managing the user's own ads, opened as the OTC list's menu opens it: the three status tabs
 * listed from the stand-in, and an ad's switch taking it offline and back online. Needs the main
 * cycle (AdPublishManageActivity opens AdPublishContainerActivity and AdEditActivity).
 */
@RunWith(RobolectricTestRunner::class)
class AdPublishManageActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Every test starts as m1; tests that seed their own ads sign in again under a new name, which
     * replaces me and the stored session.
     */
    @Before
    fun signIn() = signIn("m1")

    /** The signed-in account's id. */
    private lateinit var me: String

    private fun signIn(user: String) {
        AppTestEnv.awaitWork(app, "config")
        // signUp returns a token, and the account id is looked up from that token.
        val token = AccountEndpoints.signUp(user, "$user@example.com", "secret1")
        me = AccountEndpoints.id(token)
        // commit writes synchronously, so the session is stored before any screen reads it.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("user_id", me).commit()
    }

    private lateinit var activity: AdPublishManageActivity

    /** The lists of the tabs ALL, online and offline. */
    private fun open(currency: String? = null): List<RecyclerView> {
        // GENERAL selects ordinary ads, and a non-null currency pre-filters the lists.
        val intent = AdPublishManageActivity.newIntent(app, "GENERAL", currency)
        activity = Robolectric.buildActivity(AdPublishManageActivity::class.java, intent).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // The fragments exist after setup, in the pager's tab order: all, online, offline.
        return (pager.adapter as FragmentTitlePagerAdapter).fragments.map { it.requireView().findViewById(R.id.recycler_view) }
    }

    private fun ids(list: RecyclerView): List<String> {
        // Idles first so pending adapter updates land before dataList is read.
        shadowOf(Looper.getMainLooper()).idle()
        return (list.adapter as AdPublishListAdapter).dataList().map { it.id }
    }

    private fun toggle(list: RecyclerView, position: Int) = row(list, position).findViewById<SwitchCompat>(R.id.sw_status).performClick()

    private fun row(list: RecyclerView, position: Int): View {
        // Measuring and laying out the list at a phone size binds a view holder for the row at the
        // requested position.
        list.measure(1080, 1920)
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun anAdDeletedAfterTheConfirmationIsGone() {
        signIn("m6")
        AdEndpoints.addAd("GENERAL", "md1", me, "BUY", "USDT", "NGN", "1500", "1000", "50000", "OPAY")
        AdEndpoints.addAd("GENERAL", "md2", me, "BUY", "BTC", "NGN", "90000000", "1000", "50000", "OPAY")
        val all = open().first()
        // Newest first: md2 was added after md1.
        waitFor { ids(all) == listOf("md2", "md1") }
        // Row 1 is md1; its delete opens a confirmation dialog tagged AdDeleteConfirmDialog.
        row(all, 1).findViewById<View>(R.id.tv_delete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (activity.supportFragmentManager.findFragmentByTag("AdDeleteConfirmDialog") as DialogFragment).requireView()
            .findViewById<View>(R.id.btn_positive).performClick()
        waitFor { ids(all) == listOf("md2") }
        // Reopening the screen shows the delete reached the server, not only the adapter.
        val reopened = open().first()
        waitFor { ids(reopened) == listOf("md2") }
    }

    @Test
    fun anAdIsSharedWithItsPaymentMethodsNamed() {
        signIn("m7")
        PickerEndpoints.addPayment("OTC_GENERAL", "SEPA", "SEPA transfer", "BANK_TRANSFER", true)
        PickerEndpoints.addPayment("OTC_GENERAL", "PAYPAL", "PayPal", "ONLINE_WALLET", false)
        AdEndpoints.addAd("GENERAL", "ms1", me, "SELL", "USDT", "NGN", "1500", "1000", "50000", "PAYPAL", "SEPA")
        val all = open().first()
        waitFor { ids(all) == listOf("ms1") }
        row(all, 0).findViewById<View>(R.id.tv_share).performClick()
        // The share button starts AdShareActivity, which the test builds from that started intent.
        val share = Robolectric.buildActivity(AdShareActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val methods = share.findViewById<RecyclerView>(R.id.rv_payment_providers)
        // Methods keep the ad's order, with their codes resolved to the names in the picker lists.
        assertEquals(listOf("PayPal", "SEPA transfer"), (0 until methods.adapter!!.itemCount).map {
            row(methods, it).findViewById<TextView>(R.id.tv_name).text.toString() })
    }

    @Test
    fun theUsersAdsAreListedAndOneGoesOfflineAndBackOnline() {
        val first = AdEndpoints.addAd("GENERAL", "mg1", me, "BUY", "USDT", "NGN", "1500", "1000", "50000", "OPAY")
        AdEndpoints.addAd("GENERAL", "mg2", me, "BUY", "BTC", "NGN", "90000000", "1000", "50000", "OPAY")
        // This ad belongs to another user, so it must not be listed.
        AdEndpoints.addAd("GENERAL", "mg3", "u93", "BUY", "USDT", "NGN", "1500", "1000", "50000", "OPAY")
        val (all, online, offline) = open()
        // Both of the user's ads are active, so the all and online pages each hold two.
        waitFor { ids(all).size == 2 && ids(online).size == 2 }
        assertEquals(listOf("mg2", "mg1"), ids(all))
        assertEquals(emptyList<String>(), ids(offline))

        // Position 1 on the online page is mg1; toggling it takes it offline.
        toggle(online, 1)
        waitFor { ids(offline) == listOf("mg1") }
        // The map addAd returned is the server's record, so its status shows what the switch sent.
        assertEquals("DISABLED", first["status"])
        assertEquals(listOf("mg2"), ids(online))

        toggle(offline, 0)
        waitFor { ids(offline).isEmpty() }
        assertEquals("ACTIVE", first["status"])
        // Once back online, mg1 is listed ahead of mg2.
        assertEquals(listOf("mg1", "mg2"), ids(online))
    }

    /** The list of the page of that status that My ads' pager shows. */
    private fun shown(status: String): RecyclerView {
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // Only fragments whose view hangs in the current pager count, which skips fragments left
        // over from an earlier intent or recreation.
        return activity.supportFragmentManager.fragments.filterIsInstance<AdPublishListFragment>()
            .single { it.view?.parent == pager && it.pageStatus == status }.requireView().findViewById(R.id.recycler_view)
    }

    @Test
    fun anAdTakenOfflineOnItsEditScreenShowsOfflineOnTheSameMyAds() {
        signIn("m9")
        // Sets a market price for MOC, the coin of the ad seeded next.
        AdEndpoints.setCoinPrice("MOC", "100")
        AdEndpoints.addAd("GENERAL", "mo1", me, "BUY", "MOC", "USD", "105", "100", "1000", "BANK")
        val controller = Robolectric.buildActivity(AdPublishManageActivity::class.java, AdPublishManageActivity.newIntent(app, "GENERAL", null)).setup()
        activity = controller.get()
        waitFor { ids(shown("ACTIVE")) == listOf("mo1") }
        row(shown("ACTIVE"), 0).findViewById<View>(R.id.tv_edit).performClick()
        var editIntent: Intent? = null
        // The edit screen is started only after the click resolves, so the test polls for the
        // intent.
        waitFor { editIntent = shadowOf(activity).nextStartedActivity; editIntent != null }
        val edit = Robolectric.buildActivity(AdEditActivity::class.java, editIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        edit.findViewById<View>(R.id.btn_status).performClick()
        // The button switches to the put-online label once the ad is offline.
        waitFor { edit.findViewById<TextView>(R.id.btn_status).text == app.getString(R.string.advertiser_manage_up) }
        // Three seconds lets the edit screen's delayed hand-over to My ads run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The edit screen hands over to My ads, which, single in its task, takes the intent itself.
        val manage = shadowOf(edit).nextStartedActivity
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.packageManager.getActivityInfo(manage.component!!, 0).launchMode)
        // Delivering the intent to the existing controller mirrors a single-task launch reusing
        // that instance.
        controller.newIntent(manage)
        waitFor { ids(shown("DISABLED")) == listOf("mo1") && ids(shown("ACTIVE")).isEmpty() }

        // The switch acts on the pages shown.
        toggle(shown("DISABLED"), 0)
        waitFor { ids(shown("ACTIVE")) == listOf("mo1") && ids(shown("DISABLED")).isEmpty() }
    }

    @Test
    fun afterATurnTheSwitchActsOnThePagesShownOnTheTabTheUserWasOn() {
        signIn("m10")
        val buy = AdEndpoints.addAd("GENERAL", "mt1", me, "BUY", "USDT", "NGN", "1500", "1000", "50000", "OPAY")
        AdEndpoints.addAd("GENERAL", "mt2", me, "SELL", "USDT", "NGN", "1500", "1000", "50000", "OPAY")
        val controller = Robolectric.buildActivity(AdPublishManageActivity::class.java, AdPublishManageActivity.newIntent(app, "GENERAL", null)).setup()
        activity = controller.get()
        waitFor { ids(shown("ACTIVE")) == listOf("mt2", "mt1") }
        // The second tab is selected before recreating, to check that the choice survives.
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        controller.recreate()
        activity = controller.get()
        assertEquals(1, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
        waitFor { ids(shown("ACTIVE")) == listOf("mt2", "mt1") }
        toggle(shown("ACTIVE"), 1)
        // mt1, the buy ad, is the second row and goes offline on the recreated pages.
        waitFor { ids(shown("DISABLED")) == listOf("mt1") && ids(shown("ACTIVE")) == listOf("mt2") }
        assertEquals("DISABLED", buy["status"])
    }

    @Test
    fun giftCardAdsAreListedUnderGiftCardAfterEverySwitch() {
        signIn("m8")
        AdEndpoints.addAd("GIFT_CARD", "mc1", me, "SELL", "USDT", "USD", "90", "50", "500", "ITUNES")
        open()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // Collects the ids of every page currently attached to the pager.
        fun shown() = (0 until pager.childCount).flatMap { ids(pager.getChildAt(it).findViewById(R.id.recycler_view)) }
        activity.findViewById<View>(R.id.rb_gift_card).performClick()
        waitFor { "mc1" in shown() }
        // Switching to general and back to gift card makes the screen load the gift-card lists
        // again.
        activity.findViewById<View>(R.id.rb_general).performClick()
        activity.findViewById<View>(R.id.rb_gift_card).performClick()
        waitFor { "mc1" in shown() }
    }

    @Test
    fun aFilterThatFindsNoAdOffersToResetIt() {
        signIn("m5")
        AdEndpoints.addAd("GENERAL", "mg5", me, "BUY", "USDT", "NGN", "1500", "1000", "50000", "OPAY")
        // EUR filters out the only ad, which is priced in NGN.
        val all = open("EUR").first()
        // The empty view is a sibling of the list in the page's layout.
        val reset = (all.parent as View).findViewById<View>(R.id.empty_container)
        waitFor { ids(all).isEmpty() && reset.isShown }
        // Tapping the empty view clears the filter, and the ad is listed again.
        reset.performClick()
        waitFor { ids(all) == listOf("mg5") }
    }

    @Test
    fun aSellAdTheBalanceCannotCoverStaysOfflineWithTheDepositOffer() {
        val ad = AdEndpoints.addAd("GENERAL", "mg4", me, "SELL", "USDT", "NGN", "1500", "1000", "50000", "OPAY")
        ad["status"] = "DISABLED"
        // Sets a balance of 0.5 in the OTC USDT wallet, which the screen treats as too little for
        // this sell ad.
        WalletEndpoints.setBalance("OTC:USDT", "0.5")
        val (_, _, offline) = open()
        waitFor { ids(offline) == listOf("mg4") }

        toggle(offline, 0)
        // The alert is posted to the main looper, so the poll idles the looper before each check.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); ShadowDialog.getLatestDialog() is UnifiedAlertDialog }
        // The status is unchanged and the ad stays on the offline page.
        assertEquals("DISABLED", ad["status"])
        assertEquals(listOf("mg4"), ids(offline))
    }
}
