/*
 * Walks AdPublishContainerActivity, the step-by-step ad publishing wizard, under Robolectric
 * against the stub server. PickerEndpoints and OrderListEndpoints seed the countries, payments,
 * currencies and coins the pickers list. wizardOn starts the wizard and picks a type. pick and
 * giftCardTypeStep drive the picker activities and hand their results back, while dialog and tags
 * work the dialog fragments. page() resolves to the step currently shown, so each helper acts on
 * whichever step the pager is on. The controller from wizardOn is kept in a field so the balance
 * tests can stop and restart the same activity. AdEndpoints and CoreEndpoints supply prices,
 * thresholds and balances, and published ads are read back both through the app's Retrofit API and
 * from the stub server.
 */
package com.jalnevik.coincola.ui.ad.publish

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.request.GiftCardListRequest
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.AdEndpoints
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.stub.server.OrderListEndpoints
import com.jalnevik.coincola.stub.server.PickerEndpoints
import com.jalnevik.coincola.ui.ad.manage.AdPublishListFragment
import com.jalnevik.coincola.ui.ad.manage.AdPublishManageActivity
import com.jalnevik.coincola.ui.common.adapter.FragmentTitlePagerAdapter
import com.jalnevik.coincola.ui.common.CountryChooseActivity
import com.jalnevik.coincola.ui.common.CurrencyChooseActivity
import com.jalnevik.coincola.ui.common.GiftPaymentSingleChooseActivity
import com.jalnevik.coincola.ui.common.layOut
import com.jalnevik.coincola.ui.common.tap
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.view.TitleView
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import session.UserSession
import java.math.BigDecimal
import java.time.Duration

/**
 * The publish wizard as the ad lists open it (createIntent with the list's payment type, side, coin
 * and fiat).
 * Needs the join (the steps open LoginRegisterContainer / WalletOperatorActivity) and the gift-card
 * steps in the build; the manifest entry for AdPublishContainerActivity and an injector for it.
 */
@RunWith(RobolectricTestRunner::class)
class AdPublishContainerActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun signIn() {
        // Each test signs up a fresh account and writes its session with commit(), which is
        // synchronous, before any activity is built.
        val token = AccountEndpoints.signUp("publius", "publius@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().clear()
            .putString("token", token).putString("user_id", AccountEndpoints.id(token)).putBoolean("has_payment_password", true).commit()
        // Default PUBC price of 100; typeStep and toPriceStep use PUBC unless told otherwise.
        AdEndpoints.setCoinPrice("PUBC", "100")
    }

    /**
     * Advances Robolectric's main-looper clock by 400 ms and runs whatever falls due; helpers call
     * it after each input.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    /**
     * Clears what both scenes collected, so the next test's typeStep finds exactly the two
     * payments it waits for and not leftovers.
     */
    @After
    fun forgetTheScene() = listOf("OTC_GENERAL", "OTC_GIFT_CARD").forEach(PickerEndpoints::clear)

    /** Taps the page's row, picks on the screen it opens and hands that screen's result back. */
    private fun <T : Activity> AdPublishContainerActivity.pick(row: Int, screen: Class<T>, pick: (T) -> Unit) {
        page().findViewById<View>(row).performClick()
        // The click must start an activity; nextStartedActivity pops that intent, and a null would
        // make the build below fail.
        val intent = shadowOf(this).nextStartedActivity
        val picker = Robolectric.buildActivity(screen, intent).setup().get()
        pick(picker)
        // Hands the picker's result intent back as RESULT_OK, which reaches the wizard's result
        // handling as a returning picker would.
        shadowOf(this).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        idle()
    }

    /**
     * Controller of the wizard that wizardOn built last; the balance helper drives its lifecycle,
     * so wizardOn must have run first.
     */
    private lateinit var wizard: ActivityController<AdPublishContainerActivity>

    /** Opens the wizard as the [type] ad list does, to [side] [coin] for USD, on the type step its [button] picks. */
    private fun wizardOn(type: String, coin: String, button: Int, side: String = "SELL"): AdPublishContainerActivity {
        // setup() creates, starts and resumes the wizard; the click on the type button is what
        // leads on to the type step.
        wizard = Robolectric.buildActivity(AdPublishContainerActivity::class.java,
            AdPublishContainerActivity.createIntent(app, type, side, coin, "USD")).setup()
        wizard.get().findViewById<View>(button).performClick()
        idle()
        return wizard.get()
    }

    /** Opens the wizard on the general type step with a country and two payment methods picked on their screens. */
    private fun typeStep(coin: String = "PUBC", side: String = "SELL"): AdPublishContainerActivity {
        // Seeds one country and exactly two payment methods for the general scene; the payment
        // picker below waits for an itemCount of exactly 2, so a leftover entry would stall it.
        PickerEndpoints.addCountry("OTC_GENERAL", "NG", "Nigeria", "234", true)
        PickerEndpoints.addPayment("OTC_GENERAL", "BANK", "Bank", "BANK_TRANSFER", false)
        PickerEndpoints.addPayment("OTC_GENERAL", "CASH", "Cash", "BANK_TRANSFER", false)
        val activity = wizardOn("GENERAL", coin, R.id.btn_general, side)
        activity.pick(R.id.layout_country, CountryChooseActivity::class.java) {
            // Waits for the country list to load from the stub server, then taps its first row.
            it.findViewById<RecyclerView>(R.id.rv_country_list).apply { waitFor { adapter!!.itemCount > 0 } }.tap(0)
        }
        activity.pick(R.id.btn_payment, PaymentMultipleChoiceActivity::class.java) {
            // Both methods are ticked before confirming, so the type step comes back with two
            // payment rows.
            val methods = it.findViewById<RecyclerView>(R.id.recycler_view).apply { waitFor { adapter!!.itemCount == 2 } }
            methods.tap(0)
            methods.tap(1)
            it.findViewById<View>(R.id.btn_confirm).performClick()
        }
        return activity
    }

    /** Walks from the type step to the price step. */
    private fun toPriceStep(): AdPublishContainerActivity {
        val activity = typeStep()
        // The country reaches the type step only through the result that pick hands back.
        assertEquals("NG", activity.page().findViewById<TextView>(R.id.tv_country).text)
        activity.findViewById<View>(R.id.btn_next).also { assert(it.isEnabled) }.performClick()
        idle()
        // Page 2 is the price step; a refused Next leaves the pager on page 1, the type step.
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        return activity
    }

    /** The [list] of the dialog shown under [tag], laid out. */
    private fun AdPublishContainerActivity.dialog(tag: String, list: Int = R.id.recycler_view): RecyclerView {
        // Polls with idle() until the tagged dialog has a view, since dialog fragments are
        // committed asynchronously; layOut then creates the rows that
        // findViewHolderForAdapterPosition needs.
        waitFor { idle(); supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
            .findViewById<RecyclerView>(list).apply { layOut() }
    }

    /** Picks the tag dialog's [rows] and confirms. */
    private fun AdPublishContainerActivity.tags(vararg rows: Int) {
        page().findViewById<View>(R.id.btn_label).performClick()
        val tags = dialog("ChooseLabelDialog")
        // Lays the list out again after each click, so the next row is looked up after the list
        // has rebound.
        rows.forEach { tags.findViewHolderForAdapterPosition(it)!!.itemView.performClick(); tags.layOut() }
        (supportFragmentManager.findFragmentByTag("ChooseLabelDialog") as DialogFragment).requireView()
            .findViewById<View>(R.id.btn_confirm).performClick()
        idle()
    }

    /** Opens the wizard on the gift-card type step, to sell [coin] from its dialog for the card from its picker screen, with two tags. */
    private fun giftCardTypeStep(coin: String): AdPublishContainerActivity {
        // Waits for the config work before the wizard reads scene data.
        AppTestEnv.awaitWork(app, "config")
        // The scene gets just this coin and one card, so position 0 in the coin dialog and in the
        // card picker is that entry.
        OrderListEndpoints.setSceneCoins("OTC_GIFT_CARD", listOf(coin))
        PickerEndpoints.addPayment("OTC_GIFT_CARD", "ITUNES", "iTunes", "GIFT_CARD", true)
        val activity = wizardOn("GIFT_CARD", coin, R.id.btn_gift_card)
        activity.page().findViewById<View>(R.id.layout_crypto_currency).performClick()
        activity.dialog("ChooseCryptoCurrencyDialog").findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        activity.page().findViewById<View>(R.id.layout_payment_provider).performClick()
        // The card picker is driven as pick() does: take the started intent, build the picker from
        // it, tap its first card and return its result as RESULT_OK.
        val picker = shadowOf(activity).nextStartedActivity
        val cards = Robolectric.buildActivity(GiftPaymentSingleChooseActivity::class.java, picker).setup().get()
        cards.findViewById<RecyclerView>(R.id.rv_payment).also { list -> waitFor { list.adapter!!.itemCount > 0 } }.tap(0)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, shadowOf(cards).resultIntent)
        // Picks the tag dialog's rows 1 and 2.
        activity.tags(1, 2)
        return activity
    }

    private fun AdPublishContainerActivity.type(id: Int, text: String) {
        page().findViewById<EditText>(id).setText(text)
        idle()
    }

    /**
     * The step shown is the last fragment that is resumed and not a dialog; last() throws when
     * there is none, so this is only used while the wizard is resumed.
     */
    private fun AdPublishContainerActivity.page() = supportFragmentManager.fragments.last { it.isResumed && it !is androidx.fragment.app.DialogFragment }.requireView()

    @Test
    fun aGeneralAdPublishedStepByStepGoesOnlineAtTheMarketPricePlusItsMarginAndShowsInTheList() {
        // My ads is open behind the wizard, as when its publish button opened it.
        val myAds = Robolectric.buildActivity(AdPublishManageActivity::class.java, AdPublishManageActivity.newIntent(app, "GENERAL", null)).setup().get()
        // The fragment on My ads' first page; its adapter is what the last poll watches.
        val myAll = ((myAds.findViewById<ViewPager>(R.id.view_pager).adapter as FragmentTitlePagerAdapter).fragments[0] as AdPublishListFragment)
            .myAdListAdapter!!
        AdEndpoints.setCoinPrice("PUBC", "91.4")
        val activity = toPriceStep()
        // Waits for the fetched market price to show before a margin is typed, so the offer is
        // computed from 91.4.
        waitFor { activity.page().findViewById<TextView>(R.id.tv_price).text.startsWith("91.4") }
        activity.type(R.id.et_margin, "5")
        // 95.97 exactly (95.97000000000001 in doubles).
        assertEquals("95.97 USD", activity.page().findViewById<TextView>(R.id.tv_your_offer).text.toString())
        activity.type(R.id.et_margin, "5.1")
        // 96.0614, shown rounded up.
        assertEquals("96.07 USD", activity.page().findViewById<TextView>(R.id.tv_your_offer).text.toString())
        activity.type(R.id.et_min_amount, "100")
        activity.type(R.id.et_max_amount, "1000")
        activity.page().findViewById<View>(R.id.btn_next).also { assert(it.isEnabled) }.performClick()
        idle()
        activity.type(R.id.et_ad_message, "Fast pay")
        activity.page().findViewById<View>(R.id.btn_publish).performClick()
        // Publishing finishes the wizard; polling isFinishing with idle() lets the request and its
        // callback complete.
        waitFor { idle(); activity.isFinishing }

        val ads = runBlocking {
            // Reads the list through the app's own API and keeps only the signed-in user's ads, so
            // exactly one must be there.
            RetrofitClient.instance.advertiseApi.getAdListV3("USD", "PUBC", "SELL", 20, 0, "ASC", null, null, null, null)!!.data!!
        }.advertisements.filter { it.advertiser?.id == UserSession.getInstance().userId }
        assertEquals(1, ads.size)
        // The stored price is the rounded-up offer, 96.07, not 96.0614.
        assertEquals("96.07", AdEndpoints.ad(ads[0].id)["price"].toString())
        assertEquals("Fast pay", AdEndpoints.ad(ads[0].id)["message"])
        // My ads refreshes without being reopened; the poll waits until its list holds just the
        // new ad.
        waitFor { myAll.dataList().map { it.id } == listOf(ads[0].id) }
    }

    /**
     * On the type step [open] gives, an ad of [coin] needing 100 of it: the warning and Next follow the server's balance,
     * and so does the warning of each later step when it is shown (the price step's [offer] field takes 0.5).
     */
    private fun theWarningAndNextJudgeByTheServerBalance(coin: String, offer: Int, open: () -> AdPublishContainerActivity) {
        // A price of 100 and an OTC balance of 90, below the threshold of 100 each caller sets, so
        // the type step starts out warning.
        AdEndpoints.setCoinPrice(coin, "100")
        CoreEndpoints.setOtcBalance(coin, "90")
        val activity = open()
        val warning = activity.page().findViewById<TextView>(R.id.tv_warning)
        val steps = activity.findViewById<ViewPager2>(R.id.view_pager)
        // next() clicks the shown step's Next and idles; theShownStepWarnsNot waits until the
        // shown step's own warning is hidden.
        fun next() = activity.page().findViewById<View>(R.id.btn_next).performClick().also { idle() }
        fun theShownStepWarnsNot() = waitFor { idle(); activity.page().findViewById<View>(R.id.tv_warning).visibility == View.GONE }
        /** Home; the balance becomes [balance]; the app is opened again on the wizard. */
        fun awayWhileTheBalanceBecomes(balance: String) {
            // Pause and stop, then restart and resume, is the return from home; the type step is
            // expected to read the balance again then.
            wizard.pause().stop()
            CoreEndpoints.setOtcBalance(coin, balance)
            wizard.restart().resume()
        }
        waitFor { idle(); warning.visibility == View.VISIBLE }
        // The warning blocks Next, so the pager stays on the type step, page 1.
        next()
        assertEquals(1, steps.currentItem)

        // 110 now covers the threshold of 100.
        awayWhileTheBalanceBecomes("110")
        waitFor { idle(); warning.visibility == View.GONE }
        next()
        assertEquals(2, steps.currentItem)
        // The later steps were built with the type step, at 90.
        theShownStepWarnsNot()

        // Back on the type step after that Next, a balance that fell shows the warning, and its Deposit opens the wallet screen.
        activity.page().findViewById<View>(R.id.btn_previous).performClick()
        // 50 falls below the threshold again while the type step is the one shown.
        awayWhileTheBalanceBecomes("50")
        waitFor { idle(); warning.visibility == View.VISIBLE }
        next()
        assertEquals(1, steps.currentItem)
        // Tapping the warning is its Deposit action.
        warning.performClick()
        val wallet = shadowOf(activity).nextStartedActivity
        assertEquals(WalletOperatorActivity::class.java.name, wallet.component!!.className)
        // The balance is raised before a RESULT_CANCELED comes back, so the warning hides only if
        // the step checks the server again on return, even a cancelled one.
        CoreEndpoints.setOtcBalance(coin, "110")
        shadowOf(activity).receiveResult(wallet, Activity.RESULT_CANCELED, null)
        waitFor { idle(); warning.visibility == View.GONE }
        next()
        assertEquals(2, steps.currentItem)
        // 0.5 goes into whichever margin or rate field the caller names.
        activity.type(offer, "0.5")
        activity.type(R.id.et_min_amount, "100")
        activity.type(R.id.et_max_amount, "1000")
        next()
        // Page 3 is the step after the price step; its warning must be hidden too.
        assertEquals(3, steps.currentItem)
        theShownStepWarnsNot()
    }

    /**
     * On the price step of the BUY ad [open] gives (its [offer] field takes 0.5), a payment time of 30 lets Next on and
     * [time] (too long for a number, or cleared) turns it off without a crash; it stays off once the type step changes the
     * fiat to [fiat] from the picker of [scene].
     */
    private fun aPaymentTimeNotANumberKeepsNextOff(offer: Int, scene: String, fiat: String, time: String, open: () -> AdPublishContainerActivity): AdPublishContainerActivity {
        // Makes fiat available in the currency picker of the given scene.
        PickerEndpoints.addCurrency(scene, fiat, fiat, true)
        val activity = open()
        fun next() = activity.page().findViewById<View>(R.id.btn_next)
        next().performClick().also { idle() }
        activity.type(offer, "0.5")
        activity.type(R.id.et_min_amount, "100")
        activity.type(R.id.et_max_amount, "1000")
        // A time of 30 with a valid price and valid limits turns Next on, so the later refusal
        // comes only from the time.
        activity.type(R.id.et_payment_time_limit, "30")
        assertTrue(next().isEnabled)
        // In the general case the time is 99999999999, above Int.MAX_VALUE (2147483647); in the
        // gift-card case it is empty.
        activity.type(R.id.et_payment_time_limit, time)
        assertFalse(next().isEnabled)
        activity.page().findViewById<View>(R.id.btn_previous).performClick().also { idle() }
        activity.pick(R.id.layout_currency, CurrencyChooseActivity::class.java) {
            // Waits for the currencies to load and lays the list out before the first entry under
            // fl_popular is tapped.
            it.findViewById<RecyclerView>(R.id.currency_list).apply { waitFor { adapter!!.itemCount > 0 } }.layOut()
            it.findViewById<ViewGroup>(R.id.fl_popular).getChildAt(0).performClick()
        }
        next().performClick().also { idle() }
        // After the fiat change the price step still holds the bad time, so Next stays off.
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        assertFalse(next().isEnabled)
        return activity
    }

    @Test
    fun aBuyAdsPaymentTimeTooLongForANumberKeepsNextOffThroughAFiatChange() {
        AppTestEnv.awaitWork(app, "config")
        // BUY side, since the payment time under test belongs to a BUY ad.
        aPaymentTimeNotANumberKeepsNextOff(R.id.et_margin, "OTC_GENERAL", "CNY", "99999999999") { typeStep(side = "BUY") }
    }

    @Test
    fun aGiftCardBuyAdsClearedPaymentTimeShowsItsErrorThroughAFiatChange() {
        AdEndpoints.setCoinPrice("GBYC", "100")
        val activity = aPaymentTimeNotANumberKeepsNextOff(R.id.et_rate, "OTC_GIFT_CARD", "EUR", "") {
            // The gift-card type step starts on SELL; its role row picks BUY.
            giftCardTypeStep("GBYC").apply {
                page().findViewById<View>(R.id.layout_role).performClick()
                dialog("ChooseRolesDialog").findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            }
        }
        // The cleared time also leaves the step's payment-time error showing.
        assertEquals(View.VISIBLE, activity.page().findViewById<View>(R.id.tv_payment_time_limit_error).visibility)
    }

    @Test
    fun theBalanceWarningAndNextJudgeByTheServerBalanceEachTimeTheTypeStepComesBack() {
        // A SELL threshold of 100 THRC, above the balance of 90 the helper starts with.
        AdEndpoints.setThreshold("THRC", "SELL", "100")
        theWarningAndNextJudgeByTheServerBalance("THRC", R.id.et_margin) { typeStep("THRC") }
    }

    @Test
    fun theGiftCardTypeStepJudgesByItsOwnThresholdTheSameWay() {
        // The gift-card step reads this gift-card threshold, which is set apart from the general
        // one.
        AdEndpoints.setGiftCardThreshold("GTHC", "SELL", "100")
        theWarningAndNextJudgeByTheServerBalance("GTHC", R.id.et_rate) { giftCardTypeStep("GTHC") }
    }

    @Test
    fun aLaterWizardOpensTheRulesFromItsTitleBarAndThenWarnsBelowTheThreshold() {
        // SELL is wizardOn's default side, and the balance of 90 is under its threshold of 100.
        AdEndpoints.setThreshold("RULC", "BUY", "50")
        AdEndpoints.setThreshold("RULC", "SELL", "100")
        AdEndpoints.setCoinPrice("RULC", "100")
        CoreEndpoints.setOtcBalance("RULC", "90")
        // The user's first wizard shows the rules by itself; the user closes them and leaves.
        val first = wizardOn("GENERAL", "RULC", R.id.btn_general)
        // The first wizard opens the rules by itself; btn_close is found through the dialog's root
        // view.
        first.dialog("AdPublishExplainDialog", R.id.rv_thresholds).rootView.findViewById<View>(R.id.btn_close).performClick()
        // Destroys the first wizard before typeStep builds a second one and replaces the wizard
        // field.
        wizard.pause().stop().destroy()

        val activity = typeStep("RULC")
        // The second wizard opens without the rules dialog.
        assertNull(activity.supportFragmentManager.findFragmentByTag("AdPublishExplainDialog"))
        val link = activity.findViewById<TitleView>(R.id.title_bar).titleRightText
        assertTrue(link.isShown)
        assertEquals("Rules", link.text.toString())
        link.performClick()
        val rules = activity.dialog("AdPublishExplainDialog", R.id.rv_thresholds)
        assertTrue(rules.children.any { row ->
            listOf(R.id.tv_coin, R.id.tv_buy, R.id.tv_sell).map { row.findViewById<TextView>(it).text.toString() } == listOf("RULC", "50", "100")
        })
        rules.rootView.findViewById<View>(R.id.btn_close).performClick()
        // Once the rules close, the balance of 90 under the SELL threshold of 100 shows the
        // warning, and Next is refused.
        waitFor { idle(); activity.page().findViewById<View>(R.id.tv_warning).visibility == View.VISIBLE }
        activity.page().findViewById<View>(R.id.btn_next).performClick()
        idle()
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.view_pager).currentItem)
    }

    @Test
    fun crossingOffEveryPaymentMethodTurnsTheButtonBackToAdd() {
        val activity = typeStep()
        val rows = activity.page().findViewById<ViewGroup>(R.id.layout_payments)
        // Each removal moves the next row to index 0, so removing child 0 twice crosses off both
        // methods.
        repeat(2) { rows.getChildAt(0).findViewById<View>(R.id.iv_remove).performClick() }
        val button = activity.page().findViewById<TextView>(R.id.btn_payment)
        assertEquals("Add", button.text)
        // With nothing picked, the button is back to the Add text and the white color.
        assertEquals(ContextCompat.getColor(activity, R.color.white), button.currentTextColor)
    }

    @Test
    fun aMaxAmountNotAboveTheMinOrALimitPriceOutsideTheBandKeepsNextOff() {
        val activity = toPriceStep()
        // PUBC is at 100 from signIn, so a margin of 5 gives an offer of 105.
        waitFor { activity.page().findViewById<TextView>(R.id.tv_price).text.startsWith("100") }
        activity.type(R.id.et_margin, "5")
        activity.type(R.id.et_min_amount, "500")
        // A maximum of 200 under a minimum of 500 shows the max-amount error.
        activity.type(R.id.et_max_amount, "200")
        assertEquals(View.VISIBLE, activity.page().findViewById<View>(R.id.tv_max_amount_error).visibility)
        assertFalse(activity.page().findViewById<View>(R.id.btn_next).isEnabled)

        activity.type(R.id.et_max_amount, "1000")
        // With the limits fixed, a lowest price of 30 lies outside the band the error names, so
        // Next stays off.
        activity.type(R.id.et_max_min_price, "30")
        assertEquals("The lowest price must be from 50.00 to 200.00 USD",
            activity.page().findViewById<TextView>(R.id.tv_max_min_price_error).text.toString())
        assertFalse(activity.page().findViewById<View>(R.id.btn_next).isEnabled)
    }

    @Test
    fun aGiftCardAdWithTwoTagsAndFixedAmountsGoesOnlineAtTheMarketPriceTimesItsRate() {
        AdEndpoints.setCoinPrice("GFTC", "12.3")
        val activity = giftCardTypeStep("GFTC")
        // Reopened, the second tag swapped for the next one: the rows follow.
        activity.tags(2, 3)
        assertEquals(listOf("E-codes", "Receipt optional"), activity.page().findViewById<ViewGroup>(R.id.label_container)
            .children.map { it.findViewById<TextView>(R.id.tv_name).text.toString() }.toList())
        assertEquals("GFTC", activity.page().findViewById<TextView>(R.id.tv_crypto_currency).text)
        activity.page().findViewById<View>(R.id.btn_next).also { assert(it.isEnabled) }.performClick()
        idle()
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        waitFor { idle(); activity.page().findViewById<TextView>(R.id.tv_price_value).text.startsWith("12.3") }
        // The tab at index 1 is picked before btn_payment_method opens ChooseExactDialog for fixed
        // amounts.
        activity.page().findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        activity.page().findViewById<View>(R.id.btn_payment_method).performClick()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("ChooseExactDialog") as DialogFragment
        val amounts = dialog.requireView().findViewById<RecyclerView>(R.id.rv_amounts).apply { layOut() }
        // Positions 2 and 4 are the ones saved as 50 and 150, as the final assertions check.
        listOf(2, 4).forEach { amounts.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        dialog.requireView().findViewById<View>(R.id.btn_confirm).performClick()
        idle()
        // Above a SELL ad's top rate (0.8): the error shows and Next stays off.
        activity.type(R.id.et_rate, "0.9")
        assertEquals(View.VISIBLE, activity.page().findViewById<View>(R.id.tv_rate_error).visibility)
        assertFalse(activity.page().findViewById<View>(R.id.btn_next).isEnabled)
        activity.type(R.id.et_rate, "0.4")
        // 4.92 exactly (4.920000000000001 in doubles).
        assertEquals("4.92 USD", activity.page().findViewById<TextView>(R.id.tv_amount_value).text.toString())
        activity.type(R.id.et_rate, "0.71")
        // 8.733, shown rounded up.
        assertEquals("8.74 USD", activity.page().findViewById<TextView>(R.id.tv_amount_value).text.toString())
        activity.page().findViewById<View>(R.id.btn_next).also { assert(it.isEnabled) }.performClick()
        idle()
        activity.type(R.id.et_ad_message, "Codes with receipt")
        // Ticking check_box is what sets require_identification on the stored ad.
        activity.page().findViewById<View>(R.id.check_box).performClick()
        activity.page().findViewById<View>(R.id.btn_publish).performClick()
        waitFor { idle(); activity.isFinishing }

        val listed = runBlocking {
            // Queries the gift-card list for SELL GFTC in USD with the ITUNES card and both tags,
            // so the new ad must match every one of these filters.
            RetrofitClient.instance.advertiseApi.getGiftCardAdList(GiftCardListRequest("SELL", "GFTC", arrayOf("USD"),
                arrayOf("ITUNES"), arrayOf("E_CODES", "RECEIPT_OPTIONAL"), amount = null))!!.data!!
        }.advertisements.filter { it.advertiser?.id == UserSession.getInstance().userId }
        assertEquals(1, listed.size)
        val ad = AdEndpoints.ad(listed[0].id)
        // The stored price is the displayed 8.74, rounded up from 12.3 × 0.71 = 8.733.
        assertEquals(BigDecimal("8.74"), ad["price"])
        // discount_rate is stored as the typed string.
        assertEquals("0.71", ad["discount_rate"])
        assertEquals(listOf(50, 150), ad["exact_amounts"])
        assertEquals(listOf("E_CODES", "RECEIPT_OPTIONAL"), ad["tags"])
        assertTrue(ad["require_identification"] as Boolean)
    }
}
