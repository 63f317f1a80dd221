/*
 * Drives the spot trade page inside MainActivity's exchange tab from end to end. Each test sets
 * balances, order book entries, coupons or favourites in the server data, opens the page, and acts
 * through its views and dialogs. It then checks both the screen and the server balances. @Before
 * signs in a new account and clears the app-wide ViewModel store. open() launches and waits, and
 * stores the page view and the activity controller in fields that the helpers read. Several tests
 * cancel or zero what they created at the end, because the server data carries over between tests.
 */
package com.jalnevik.coincola.ui.exchange

import android.net.ConnectivityManager
import android.app.Activity
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer
import com.jalnevik.coincola.AppTestEnv
import org.robolectric.shadows.ShadowNetwork
import com.jalnevik.coincola.stub.server.AccountEndpoints
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.core.view.children
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.stub.server.ExchangeEndpoints
import com.jalnevik.coincola.stub.server.HomeEndpoints
import com.jalnevik.coincola.stub.server.SocialEndpoints
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.coupons.CouponSelectDialog
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.model.datastore.KLineIntervalStore
import com.jalnevik.coincola.ui.exchange.view.GuideStartDialog
import com.jalnevik.coincola.ui.exchange.view.GuideView
import com.jalnevik.coincola.ui.exchange.view.IncreaseBalanceDialog
import com.jalnevik.coincola.ui.exchange.view.SelectSymbolDialog
import com.jalnevik.coincola.ui.exchange.view.SpotTutorialDialog
import com.jalnevik.coincola.ui.exchange.view.SymbolListFragment
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.view.dialog.ActionListSheetDialog
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import session.UserSession
import java.time.Duration

/**
 * The exchange tab's spot trade page, opened on ETH_USDT by the intent a link gives MainActivity
 * (page_index 1, symbol), signed in, against the stand-in's order book and balances.
 */
@RunWith(RobolectricTestRunner::class)
class ExchangeTradeFragmentTest {

    /**
     * Set by open(), so every helper that reads page needs open() to have run first.
     */
    private lateinit var page: View
    /**
     * Kept so that a test can recreate the activity.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun signIn() {
        val token = AccountEndpoints.signUp("Tia", "tia@example.com", "secret1")
        UserSession.getInstance().signIn(token, AccountEndpoints.id(token), "Tia", "tia@example.com", null, null, false)
        // Drops the ViewModels that an earlier test's activities left in the application-wide
        // store, so each test starts with newly created ones.
        ColaApplication.viewModelStoreOwner.viewModelStore.clear()
    }

    private fun text(id: Int) = page.findViewById<TextView>(id).text.toString()

    /**
     * The account's EXCHANGE USDT balance on the server as plain text, so 850.00 reads as 850.
     */
    private fun usdt() = WalletEndpoints.balance("EXCHANGE:USDT").stripTrailingZeros().toPlainString()

    /** Opens the page and waits for the pair's ticker and the account's USDT. */
    private fun open(): ExchangeTradeFragment<*> {
        waitFor { AppConfig.instance.isInitialized() }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The activity is set up first, then given the link's intent through newIntent, as a
        // running MainActivity would receive it.
        controller.newIntent(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_PAGE_INDEX, 1).putExtra(MainActivity.EXTRA_SYMBOL, "ETH_USDT"))
        val container = controller.get().supportFragmentManager.fragments.first { it is ExchangeContainerFragment }
        waitFor { container.childFragmentManager.fragments.any { it is SpotTradeFragment && it.view != null } }
        // The trade page is a child of ExchangeContainerFragment. It is returned as an
        // ExchangeTradeFragment so that tests can reach its child dialogs.
        val trade = container.childFragmentManager.fragments.first { it is SpotTradeFragment } as ExchangeTradeFragment<*>
        page = trade.requireView()
        // The page is ready once the symbol shows ETH/USDT, the latest price is no longer --, and
        // the available balance has loaded.
        waitFor { text(R.id.tv_symbol) == "ETH/USDT" && text(R.id.tv_latest_price) != "--" && text(R.id.tv_available).isNotEmpty() }
        return trade
    }

    /**
     * Fills the price, left untouched when price is null, and the quantity, then taps the trade
     * button. It does not wait for the order's result.
     */
    private fun order(price: String?, qty: String) {
        price?.let { page.findViewById<EditText>(R.id.et_price).setText(it) }
        page.findViewById<EditText>(R.id.et_qty).setText(qty)
        page.findViewById<View>(R.id.btn_trade).performClick()
    }

    /**
     * Lays the list out in a 1000x5000 box so its adapter rows become child views, then counts
     * them.
     */
    private fun rows(list: RecyclerView): Int {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return list.childCount
    }

    /** Opens the list sheet that a tap on view shows, and picks its row. */
    private fun pick(trade: ExchangeTradeFragment<*>, view: Int, row: Int) {
        page.findViewById<View>(view).performClick()
        // The sheet is the child ActionListSheetDialog whose dialog is showing. Its list is laid
        // out before the click so that the row exists as a child view.
        val sheet = { trade.childFragmentManager.fragments.filterIsInstance<ActionListSheetDialog<*>>().firstOrNull { it.dialog?.isShowing == true } }
        waitFor { sheet() != null }
        val list = sheet()!!.dialog!!.findViewById<RecyclerView>(R.id.recycler_view)
        rows(list)
        list.getChildAt(row).performClick()
    }

    @Test
    fun aLimitOrderShowsInOpenOrdersAndATapCancelsIt() {
        WalletEndpoints.setBalance("EXCHANGE:USDT", "1000")
        WalletEndpoints.setBalance("EXCHANGE:BTC", "1")
        ExchangeEndpoints.addMakerOrder("ETH_USDT", "SELL", "2500", "1")
        // 1000 USDT and one resting ask at 2500, above the buy price used below, so the buy stays
        // open. The ETH_BTC order gives the hide box something to filter out, and it is cancelled
        // at the end.
        runBlocking { RetrofitClient.instance.exchangeKTApi.createOrder("ETH_BTC", "BUY", "LIMIT", null, "0.01", "1", null, 0) } // open on another pair
        open()
        assertEquals("1000 USDT", text(R.id.tv_available))
        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        page.findViewById<View>(R.id.hide_check_box).performClick() // this pair's orders only

        order("1500", "0.1")
        waitFor { rows(list) == 1 }
        // Buying 0.1 ETH at 1500 holds 150 USDT: 1000 - 150 = 850.
        assertEquals("850", usdt())
        assertEquals("ETH/USDT", list.getChildAt(0).findViewById<TextView>(R.id.tv_symbol).text.toString())
        page.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select() // the funds: available / held (by every open order on the coin)
        // The funds text exists only once that tab's view is laid out, so each poll measures and
        // lays out the page first.
        waitFor { page.measure(0, 0); page.layout(0, 0, 1000, 5000); page.findViewById<TextView?>(R.id.tv_funds)?.text?.contains("USDT  850.0 / ") == true }
        page.findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)!!.select()
        list.getChildAt(0).performClick()
        waitFor { rows(list) == 0 }
        // Tapping the open order cancels it and returns the 150 USDT.
        assertEquals("1000", usdt())
        waitFor { (list.parent as View).findViewById<View>(R.id.empty_text).isShown } // also once the orders are loaded again
        // Removes the ETH_BTC order placed at the start, which would otherwise stay open for later
        // tests.
        runBlocking { RetrofitClient.instance.exchangeKTApi.cancelAllOrders("ETH_BTC") }
    }

    @Test
    fun anOrderPlacedWithACouponSpendsIt() {
        CoreEndpoints.clearCoupons()
        // A 2 USDT award coupon for the EXCHANGE scene. The coupon row is shown only after it
        // loads, which the test waits for next.
        CoreEndpoints.grantCoupon("7101", "ACTIVE", mapOf("coupon_type" to "AWARD", "award_amount" to "2", "award_crypto_currency" to "USDT", "scene" to "EXCHANGE"))
        WalletEndpoints.setBalance("EXCHANGE:USDT", "1000")
        open()
        waitFor { page.findViewById<View>(R.id.layout_coupon).visibility == View.VISIBLE }
        page.findViewById<EditText>(R.id.et_price).setText("1400")
        page.findViewById<EditText>(R.id.et_qty).setText("0.1")
        page.findViewById<View>(R.id.layout_coupon).performClick()
        waitFor { (ShadowDialog.getLatestDialog() as? CouponSelectDialog)?.isShowing == true }
        // The dialog's content view's first child is its ListView of choices.
        val rows = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        rows.performItemClick(null, 1, 1) // no coupon, the award
        page.findViewById<View>(R.id.btn_trade).performClick()
        waitFor { CoreEndpoints.couponStatus("7101") == "USED" }
        // The coupon is marked USED, and the buy of 0.1 at 1400 holds 140 USDT: 1000 - 140 = 860.
        assertEquals("860", usdt())
        runBlocking { RetrofitClient.instance.exchangeKTApi.cancelAllOrders("ETH_USDT") } // the other tests count this pair's orders
    }

    @Test
    fun aLonePointTypedAsTheLimitPriceLeavesTheStepButtonsAndTheDealAmountWorking() {
        WalletEndpoints.setBalance("EXCHANGE:USDT", "1000")
        ExchangeEndpoints.addMakerOrder("ETH_USDT", "SELL", "2500", "1")
        // Sets a rate of 1 USD per USDT, which the fiat hint below uses.
        SocialEndpoints.setPrice("USD", "USDT", "1")
        open()
        val price = page.findViewById<EditText>(R.id.et_price)
        val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) } // the fields' debounce
        price.setText(".") // the start of ".5"
        idle()
        page.findViewById<View>(R.id.btn_qty_add).performClick()
        // Stepping the quantity while the price is only a point leaves the deal amount at --
        // instead of failing.
        assertEquals("--", text(R.id.tv_deal_amount))
        page.findViewById<EditText>(R.id.et_qty).setText("0.1")
        idle()
        price.setText("1500") // the price field, not the quantity, updates the amount
        idle()
        // 0.1 x 1500 = 150, shown to four decimals. With the rate of 1, the fiat hint is 1500 x 1
        // = 1500.00 USD.
        assertEquals("150.0000 USDT", text(R.id.tv_deal_amount))
        assertEquals("≈1500.00USD", text(R.id.tv_price_fiat))
    }

    @Test
    fun aMarketBuyFillsFromTheBookAndMovesTheBalance() {
        WalletEndpoints.setBalance("EXCHANGE:USDT", "1000")
        // A single ask of 0.05 ETH at 2000 is the whole book.
        ExchangeEndpoints.addMakerOrder("ETH_USDT", "SELL", "2000", "0.05")
        val trade = open()
        // The best ask's price text. Its decimals follow the chosen depth precision: 2000.00 at
        // two decimals and 2000.0 at one.
        val bestAsk = { page.findViewById<View>(R.id.layout_sell1).findViewById<TextView>(R.id.tv_price).text.toString() }
        waitFor { bestAsk() == "2000.00" }
        pick(trade, R.id.layout_depth_precision, 1) // 2 decimals, 1 decimals
        waitFor { bestAsk() == "2000.0" }

        pick(trade, R.id.layout_price_type, 1) // Limit, Market
        waitFor { text(R.id.tv_price_type) == "Market" }

        order(null, "100") // a market buy takes the USDT to spend
        waitFor { text(R.id.tv_available) == "900 USDT" }
        assertEquals("900", usdt())
        // Only the last seven characters are compared, so leading digits carried over from earlier
        // tests do not matter. 0.04995 is 0.00005 less than the 0.05 ETH that 100 USDT buys at
        // 2000.
        assertEquals("0.04995", WalletEndpoints.balance("EXCHANGE:ETH").stripTrailingZeros().toPlainString().takeLast(7))
    }

    @Test
    fun moreThanTheBalanceOffersATopUpAndPlacesNothing() {
        WalletEndpoints.setBalance("EXCHANGE:USDT", "100")
        ExchangeEndpoints.addMakerOrder("ETH_USDT", "SELL", "2500", "1")
        val trade = open()
        order("1500", "1")
        // 1 ETH at 1500 needs 1500 USDT against 100 available, so the page shows
        // IncreaseBalanceDialog instead of placing the order.
        waitFor { trade.childFragmentManager.fragments.any { it is IncreaseBalanceDialog && it.dialog != null } }
        val dialog = trade.childFragmentManager.fragments.first { it is IncreaseBalanceDialog } as IncreaseBalanceDialog
        assertEquals("Not enough USDT", dialog.dialog!!.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("100", usdt())
        dialog.dialog!!.findViewById<View>(R.id.btn_deposit).performClick()
        val deposit = shadowOf(trade.requireActivity()).nextStartedActivity
        // The deposit button starts WalletOperatorActivity from the trade page's activity.
        assertEquals(WalletOperatorActivity::class.java.name, deposit.component!!.className)
    }

    @Test
    fun aPairPickedFromTheListReplacesThePagesPair() {
        WalletEndpoints.setBalance("EXCHANGE:USDT", "100")
        ExchangeEndpoints.addMakerOrder("ETH_USDT", "SELL", "2500", "1")
        ExchangeEndpoints.addMakerOrder("BTC_USDT", "SELL", "90000", "1") // the list shows the pairs with a market
        // Only ETH_USDT is a favourite at first.
        HomeEndpoints.setFavorites(listOf("ETH_USDT"))
        val trade = open()
        page.findViewById<View>(R.id.layout_symbol).performClick()
        val picker = { trade.childFragmentManager.fragments.filterIsInstance<SelectSymbolDialog>().firstOrNull() }
        waitFor { picker()?.childFragmentManager?.fragments.orEmpty().any { it is SymbolListFragment && it.view != null } }
        // The picker's child SymbolListFragment whose quote is USDT.
        val usdtPairs = picker()!!.childFragmentManager.fragments.first { it is SymbolListFragment && it.quote == "USDT" }
        val list = usdtPairs.requireView() as RecyclerView
        // Finds the laid-out row for BTC/USDT. It is null until the list has loaded.
        val row = { (0 until rows(list)).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_symbol).text.toString() == "BTC/USDT" } }
        waitFor { row() != null }
        row()!!.performClick()
        waitFor { text(R.id.tv_symbol) == "BTC/USDT" }
        // The picked pair is also saved through KLineIntervalStore under EXCHANGE.
        assertEquals("BTC_USDT", KLineIntervalStore.getSavedSymbol("EXCHANGE"))

        page.findViewById<View>(R.id.btn_favorite).performClick() // the star adds the pair to the favourites
        // The new pair is added after the existing favourite, and the order is kept.
        waitFor { HomeEndpoints.favorites() == listOf("ETH_USDT", "BTC_USDT") }
    }

    /** On a later visit (no tutorial), the pair list open when the screen turns closes with it, rather than crash. */
    @Test
    fun thePairListOpenWhenTheScreenTurnsClosesWithIt() {
        WalletEndpoints.setBalance("EXCHANGE:USDT", "100")
        ExchangeEndpoints.addMakerOrder("ETH_USDT", "SELL", "2500", "1")
        val first = open()
        waitFor { first.childFragmentManager.findFragmentByTag(SpotTutorialDialog.TAG) != null }
        // The first open() shows the tutorial. The second open() builds another MainActivity and
        // replaces page and controller, and that later visit is the one tested.
        val trade = open()
        page.findViewById<View>(R.id.layout_symbol).performClick()
        waitFor { trade.childFragmentManager.fragments.filterIsInstance<SelectSymbolDialog>().firstOrNull()
            ?.childFragmentManager?.fragments.orEmpty().any { it is SymbolListFragment && it.view != null } }

        // recreate() destroys and rebuilds the activity, as a configuration change does. The
        // rebuilt trade fragment must hold no SelectSymbolDialog.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val container = controller.get().supportFragmentManager.fragments.first { it is ExchangeContainerFragment }
        val again = container.childFragmentManager.fragments.first { it is SpotTradeFragment }
        assertTrue(again.childFragmentManager.fragments.none { it is SelectSymbolDialog })
    }

    @Test
    fun theFirstVisitShowsTheTutorialOnceAndLaterVisitsOfferTheGuide() {
        val token = AccountEndpoints.signUp("Gus", "gus@example.com", "secret1")
        // Replaces the account that @Before signed in with another new one before the first
        // open().
        UserSession.getInstance().signIn(token, AccountEndpoints.id(token), "Gus", "gus@example.com", null, null, false)
        WalletEndpoints.setBalance("EXCHANGE:USDT", "100")
        ExchangeEndpoints.addMakerOrder("ETH_USDT", "SELL", "2500", "1")
        val first = open()
        waitFor { first.childFragmentManager.findFragmentByTag(SpotTutorialDialog.TAG) != null }
        val trade = open()
        waitFor { (trade.childFragmentManager.findFragmentByTag(GuideStartDialog.TAG) as? GuideStartDialog)?.dialog != null }
        val start = trade.childFragmentManager.findFragmentByTag(GuideStartDialog.TAG) as GuideStartDialog
        // On the second visit GuideStartDialog is shown, and the tutorial is not.
        assertEquals(null, trade.childFragmentManager.findFragmentByTag(SpotTutorialDialog.TAG))
        start.requireDialog().findViewById<View>(R.id.btn_start).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The guide overlay is the last view added to the window's decor view, and its first child
        // is the bubble.
        val guide = (trade.requireActivity().window.decorView as ViewGroup).children.last() as GuideView
        val bubble = guide.getChildAt(0)
        // The bubble sits just under the step's view, and names it.
        fun under(id: Int) = page.findViewById<View>(id).let { v -> IntArray(2).also { v.getLocationInWindow(it) }[1] + v.height }
        fun shows(id: Int, title: String) {
            assertEquals(title, bubble.findViewById<TextView>(R.id.tv_title).text.toString())
            // bubble.y must be 1 to 40 px below the step view's bottom edge, which is measured in
            // window coordinates.
            assertTrue(bubble.y - under(id) in 1f..40f)
        }
        shows(R.id.layout_symbol, "Trading pair")
        bubble.findViewById<View>(R.id.btn_next).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Next moves the guide to the buy or sell step, anchored under rg_trade_type.
        shows(R.id.rg_trade_type, "Buy or sell")
    }

    @Test
    fun aLimitOrderFilledAtOnceLeavesNoOpenOrder() {
        WalletEndpoints.setBalance("EXCHANGE:USDT", "1000")
        // A single ask of 0.1 ETH at 1200, which the order below matches exactly.
        ExchangeEndpoints.addMakerOrder("ETH_USDT", "SELL", "1200", "0.1")
        open()
        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        page.findViewById<View>(R.id.hide_check_box).performClick() // this pair's orders only
        order("1200", "0.1")
        waitFor { text(R.id.tv_available) == "880 USDT" }
        // The order fills at once: 1000 - 0.1 x 1200 = 880 USDT, with no open order left on the
        // pair.
        waitFor { rows(list) == 0 }
        WalletEndpoints.setBalance("EXCHANGE:ETH", "0") // the market buy counts the ETH it gets
    }

    @Test
    fun aSignedOutTradeTapSignsInAndReturnsToTheExchangeTab() {
        // Signed out, so the trade button leads to sign-in instead of placing an order.
        UserSession.getInstance().clearSession()
        AccountEndpoints.signUp("trader2", "trader2@example.com", "secret12")
        CoreEndpoints.setIpCountry("127.0.0.1", "SG") // the sign-in page's country, found once the network is up
        val app = ApplicationProvider.getApplicationContext<ColaApplication>()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        AppTestEnv.awaitWork(app, "ip_location")
        waitFor { AppConfig.instance.isInitialized() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().apply {
            // Opens MainActivity on the exchange tab, page index 1, with no symbol.
            newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PAGE_INDEX, 1))
        }.get()
        val container = main.supportFragmentManager.fragments.first { it is ExchangeContainerFragment }
        waitFor { container.childFragmentManager.fragments.any { it is SpotTradeFragment && it.view != null } }
        container.childFragmentManager.fragments.first { it is SpotTradeFragment }.requireView().findViewById<View>(R.id.btn_trade).performClick()
        val login = Robolectric.buildActivity(LoginRegisterContainer::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
        waitFor { login.findViewById<View>(R.id.btn_login) != null }
        // Selects tab 0 before the e-mail and password fields are filled.
        login.findViewById<TabLayout>(R.id.tl_login_type).getTabAt(0)!!.select()
        login.findViewById<EditText>(R.id.et_email).setText("trader2@example.com")
        login.findViewById<EditText>(R.id.et_password).setText("secret12")
        login.findViewById<View>(R.id.btn_login).performClick()
        var guide: Intent? = null // the payment password's guide, passed over
        waitFor { shadowOf(login).nextStartedActivity?.also { guide = it } != null }
        // Answering the guide with RESULT_CANCELED lets the sign-in complete.
        shadowOf(login).receiveResult(guide, Activity.RESULT_CANCELED, null)
        waitFor { login.isFinishing }
        val back = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        // On finishing, the sign-in screen starts MainActivity with the exchange tab index, taking
        // the user back to where the trade tap began.
        assertEquals(MainActivity.TAB_EXCHANGE, back.getIntExtra(MainActivity.EXTRA_PAGE_INDEX, -1))
    }
}
