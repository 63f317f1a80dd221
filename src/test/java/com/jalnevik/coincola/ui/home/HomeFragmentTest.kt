/*
 * Tests the home tab inside MainActivity against the HomeEndpoints, ExchangeEndpoints,
 * WalletEndpoints, AccountEndpoints and KycEndpoints objects. The first test publishes content and
 * a traded pair, then polls the banner, notices, quick entrances, category tabs and both ticker
 * pages, because each fills in asynchronously. The second test checks that a pull-to-refresh
 * rebuilds the category tabs and their pager pages from the pairs left after the markets change.
 * The third signs in a verified account and follows the guide card's action into the deposit
 * screen. Every test waits for AppConfig to finish initialising before it builds MainActivity.
 */
package com.jalnevik.coincola.ui.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.other.BannerBean
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.ExchangeEndpoints
import com.jalnevik.coincola.support.TextFormatter
import com.jalnevik.coincola.stub.server.HomeEndpoints
import com.jalnevik.coincola.stub.server.KycEndpoints
import com.jalnevik.coincola.stub.server.WalletEndpoints
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.home.view.NoticesTextSwitcher
import com.jalnevik.coincola.ui.home.view.WrapContentViewPager2Container
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.waitFor
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zhpan.bannerview.BannerViewPager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.UserSession

/**
 * The home tab (MainActivity's first) against the stand-in: the banners, notices and quick
 * entrances published for the app's language (en), and the ticker categories with their pairs.
 */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    @Test
    fun homeShowsTheBannersNoticesEntrancesAndTheCategoriesTickers() {
        HomeEndpoints.publish("en", "banners", mapOf("imageUrl" to "http://localhost/b1.png", "url" to "cc://app.example/otc"))
        HomeEndpoints.publish("en", "banners", mapOf("imageUrl" to "http://localhost/b2.png", "url" to "cc://app.example/wallet"))
        HomeEndpoints.publish("en", "notices", mapOf("title" to "Maintenance tonight", "url" to "https://notice.example/1"))
        HomeEndpoints.addQuickEntrance("http://localhost/q1.png", "cc://app.example/otc")
        HomeEndpoints.addQuickEntrance("http://localhost/q2.png", "cc://app.example/wallet")
        HomeEndpoints.setFavorites(listOf("ETH_USDT"))
        // The app loaded the favourites at start, before they were set: load them again.
        ColaApplication.viewModelStoreOwner.viewModelStore.clear()
        // A funded USDT balance, a sell maker order and a buy at the same price and amount give
        // ETH_USDT a price. That price, 2000, is what the favourites row is expected to show.
        runBlocking {
            WalletEndpoints.setBalance("EXCHANGE:USDT", "1000000")
            ExchangeEndpoints.addMakerOrder("ETH_USDT", "SELL", "2000", "1")
            // The buy goes through the app's own exchange API, so it is sent the way the app sends
            // orders.
            RetrofitClient.instance.exchangeKTApi.createOrder("ETH_USDT", "BUY", "LIMIT", null, "2000", "1", null, 0)
        }
        // The test polls for AppConfig rather than assuming app start-up has finished before the
        // activity is built.
        waitFor { AppConfig.instance.isInitialized() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The home fragment is found by type among the activity's fragments, not by tag or
        // position.
        val home = activity.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
        val view = home.requireView()

        @Suppress("UNCHECKED_CAST")
        val banner = view.findViewById<BannerViewPager<BannerBean>>(R.id.banner)
        // The banners keep publish order, so index 1 is the second one and carries the wallet
        // link.
        waitFor { banner.data.size == 2 }
        assertEquals("cc://app.example/wallet", banner.data[1].url)
        val notices = view.findViewById<View>(R.id.notices).findViewById<NoticesTextSwitcher>(R.id.sw_notices)
        // currentView is the switcher's shown child and may be null before a notice is set, hence
        // the safe call before the cast to TextView.
        waitFor { notices.currentView?.let { (it as android.widget.TextView).text.toString() } == "Maintenance tonight" }
        val entrances = view.findViewById<RecyclerView>(R.id.quick_entrance_list)
        waitFor { entrances.adapter?.itemCount == 2 }

        val tabs = view.findViewById<TabLayout>(R.id.category_tabs)
        waitFor { tabs.tabCount >= 2 }
        // The favourites tab comes first, followed by a tab per quote currency. Here ETH_USDT
        // gives the "USDT" tab.
        assertEquals("Favorites", tabs.getTabAt(0)!!.text.toString())
        assertEquals("USDT", tabs.getTabAt(1)!!.text.toString())
        // The favourites page lists the favourite pair with its ticker.
        val favorites = home.childFragmentManager.fragments.first { it is FavoriteTickersFragment }.requireView()
            .findViewById<RecyclerView>(R.id.favorite_list)
        // Layout is redone on every poll, so rows exist as soon as data arrives. The price is
        // compared with TextFormatter's format of "2000" rather than the raw string.
        waitFor {
            favorites.measure(0, 0); favorites.layout(0, 0, 1000, 1000)
            favorites.adapter!!.itemCount == 1 && favorites.findViewHolderForAdapterPosition(0)?.itemView
                ?.findViewById<TextView>(R.id.tv_price)?.text?.toString() == TextFormatter.format("2000")
        }
        // The USDT page keeps only its category's pairs.
        val usdt = home.childFragmentManager.fragments.first { it is ExchangeTickersFragment }.requireView()
            .findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { (usdt.adapter as TickerAdapter).itemCount >= 1 }
        // Collects every item's symbol. The next assertion holds only when each one ends with
        // _USDT, since filtering would otherwise shorten the list.
        val symbols = (0 until usdt.adapter!!.itemCount).map { (usdt.adapter as TickerAdapter).getItem(it)!!.symbol }
        assertEquals(symbols.filter { it.endsWith("_USDT") }, symbols)
    }

    @Test
    fun aPullToRefreshAfterAMarketClosedShowsTheTabsLeft() {
        // Clearing first removes pairs left by other tests. The expected tabs are then exactly
        // those from the two orders below: USDT from ETH_USDT and BTC from ETH_BTC.
        ExchangeEndpoints.clear()
        ExchangeEndpoints.addMakerOrder("ETH_USDT", "SELL", "2000", "1")
        ExchangeEndpoints.addMakerOrder("ETH_BTC", "SELL", "0.05", "1")
        waitFor { AppConfig.instance.isInitialized() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()
        val tabs = view.findViewById<TabLayout>(R.id.category_tabs)
        // Reads the tab titles afresh on each call, so the polling sees the tabs once they are
        // rebuilt.
        fun names() = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        waitFor { names() == listOf("Favorites", "USDT", "BTC") }

        // The BTC market closes, and the user pulls the home down: its tab goes, the others stay.
        ExchangeEndpoints.clear()
        ExchangeEndpoints.addMakerOrder("ETH_USDT", "SELL", "2000", "1")
        // autoRefresh starts the layout's refresh as a pull would, without a touch gesture.
        view.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoRefresh()
        waitFor { names() == listOf("Favorites", "USDT") }
        // A page for each tab, none left over from the closed market.
        assertEquals(2, view.findViewById<WrapContentViewPager2Container>(R.id.category_pager).getViewPager2().adapter!!.itemCount)
    }

    @Test
    fun theGuideCardOfAVerifiedUserOpensTheDeposit() {
        val token = AccountEndpoints.signUp("guide1", "guide1@example.com", "secret1")
        // Marks the account's level-one verification as "SUCCESS" before the session signs in.
        KycEndpoints.setLevel1(token, "SUCCESS")
        // Signs the session in with the token and the account id from AccountEndpoints; the
        // remaining arguments are passed as null and true.
        UserSession.getInstance().signIn(token, AccountEndpoints.id(token), null, null, null, null, true)
        waitFor { AppConfig.instance.isInitialized() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val deposit = activity.findViewById<View>(R.id.right_action)
        // isShown is true only when the view and every ancestor are visible and attached, so this
        // waits until the card's action actually appears.
        waitFor { deposit.isShown }
        deposit.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(WalletOperatorActivity::class.java.name, opened.component!!.className)
        // -1 is the fallback when the extra is absent, so a missing "operator" fails the check
        // instead of reading as the deposit tab.
        assertEquals(0, opened.getIntExtra("operator", -1)) // the deposit tab
    }
}
