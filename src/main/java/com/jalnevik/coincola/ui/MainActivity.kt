/*
 * Hosts the app's main screen with five fragment tabs and a floating order button whose
 * visibility, active state and badge depend on the selected tab and on order and unread counts
 * from ImCache. The IM listeners are registered in onResume and cleared in onPause. Each hops to
 * the UI thread and updates the shared fields orderCount and hasUnread*, which then drive both the
 * order-button badge and the OTC tab badge. Popup dialogs arrive by local broadcast and wait in
 * popupsByTab, keyed by tab index, until their tab is showing or showTabPopup is called. Launch
 * and new intents are routed in this order: tab switch, splash redirect, app deep link, or a Rong
 * push payload turned into an order-chat link.
 */
package com.jalnevik.coincola.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.coupons.CouponBean
import com.jalnevik.coincola.bean.pops.PopupDialogInfoBean
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.model.cache.im.ImCountListener
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.sdk.ErrorReporter
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.service.MainActivityStartService
import com.jalnevik.coincola.service.work.GetCouponsWorker
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.ScreenShotListener
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.account.UserFragment
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer
import com.jalnevik.coincola.ui.ad.AdContainerFragment
import com.jalnevik.coincola.ui.common.ScreenShotShareActivity
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.ui.coupons.CouponStore
import com.jalnevik.coincola.ui.exchange.ExchangeContainerFragment
import com.jalnevik.coincola.ui.home.HomeFragment
import com.jalnevik.coincola.ui.order.OrderListActivity
import com.jalnevik.coincola.ui.wallet.WalletContainerFragment
import com.jalnevik.coincola.ui.wallet.vm.WalletContainerViewModel
import com.jalnevik.coincola.ui.wallet.vm.WalletViewModelFactory
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.PopupRules
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.MainNavigateTabBar
import com.jalnevik.coincola.view.dialog.PopupDialogs
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import com.jalnevik.coincola.databinding.ActivityMainBinding
import helper.ClockHelper
import device.DeviceUtils
import io.rong.push.RongPushClient
import javax.inject.Inject
import session.UserSession
import org.json.JSONException
import org.json.JSONObject

/**
 * Implementing HasAndroidInjector lets Dagger's dispatching injector, injected into the field at
 * the bottom of the class, be handed to fragments attached to this activity.
 */
class MainActivity : BaseBindingActivityKT<ActivityMainBinding>(), HasAndroidInjector {
    /**
     * Created lazily on first access, which is the load call at the end of onCreate, so
     * walletViewModelFactory must already be injected by then.
     */
    private val walletViewModel by viewModels<WalletContainerViewModel> { walletViewModelFactory }
    /**
     * Assigned in onCreate and unregistered in onDestroy.
     */
    private lateinit var popupsBroadcastReceiver: PopupsBroadcastReceiver

    var intentHandled = false
    private var couponTipView: TextView? = null
    /**
     * One pending popup per key, where the key is a TAB_ index or TAB_MAIN for popups not tied to
     * a tab; showPopupDialog replaces entries and showTabPopup marks them shown.
     */
    private val popupsByTab: MutableMap<Int, PopupDialogInfoBean> = HashMap()
    /**
     * Millisecond time of the last ad-list refresh broadcast; starting at 0 means the first OTC
     * selection always refreshes.
     */
    private var lastAdRefreshTime: Long = 0
    /**
     * Written only from the IM listeners in onResume; the order button shows its own count when
     * this is above 0, and a badge only when it is 0.
     */
    private var orderCount = 0
    private var hasUnreadOrders = false
    private var hasUnreadMessages = false
    private var hasUnreadTrade = false

    override fun androidInjector(): AndroidInjector<Any> {
        return dispatchingAndroidInjector
    }

    /**
     * Clears the OTC fragment's gift card filters, then sends the whole task to the background
     * instead of finishing; super is not called, so back never destroys the main screen.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Lookup by the OTC tab's tag returns null if that fragment was never created, and the
        // type check below then skips the clearing.
        val fm = supportFragmentManager.findFragmentByTag(
            binding.mainTabBar.getTab(TAB_OTC).tag
        )
        if (fm is AdContainerFragment) {
            fm.clearGiftCardFilters()
        }
        moveTaskToBack(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.mainTabBar.setFragmentManager(supportFragmentManager)
        binding.mainTabBar.setSelectedTabTextColor(
          ContextCompat.getColor(
            this,
            R.color.blue_primary
          )
        )
        binding.mainTabBar.setTabTextColor(ContextCompat.getColor(this, R.color.dark_10))
        // The order of addTab calls fixes the indices home 0, exchange 1, OTC 2, wallet 3 and mine
        // 4, which must match the TAB_ constants.
        binding.mainTabBar.addTab(
          HomeFragment::class.java,
          MainNavigateTabBar.TabParam(
            R.drawable.home,
            R.drawable.home_pre, getString(R.string.page_home)
          )
        )
        binding.mainTabBar.addTab(
          ExchangeContainerFragment::class.java,
          MainNavigateTabBar.TabParam(
            R.drawable.exchange,
            R.drawable.exchange_pre,
            getString(R.string.page_exchange)
          )
        )
        binding.mainTabBar.addTab(
          AdContainerFragment::class.java,
          MainNavigateTabBar.TabParam(
            R.drawable.otc,
            R.drawable.otc_pre,
            getString(R.string.page_otc)
          )
        )
        binding.mainTabBar.addTab(
          WalletContainerFragment::class.java,
          MainNavigateTabBar.TabParam(
            R.drawable.wallet,
            R.drawable.wallet_pre,
            getString(R.string.page_wallet)
          )
        )
        binding.mainTabBar.addTab(
          UserFragment::class.java,
          MainNavigateTabBar.TabParam(
            R.drawable.my,
            R.drawable.my_pre,
            getString(R.string.page_user)
          )
        )
        // Sets the order button per tab and returns whether the tab should become selected; the
        // result is false only for the wallet tab, which is opened through the URL router instead.
        binding.mainTabBar.setOnTabSelectListener {
            var selected = true
            when (it.index) {
                TAB_HOME -> {
                    // On home the button is made active when there are orders, otherwise it is
                    // only made visible.
                    if (orderCount > 0) binding.orderButton.setOrderButtonActive(true)
                    else binding.orderButton.setOrderButtonVisible(true)
                    EventTracker.trackPageView("home")
                }
                TAB_EXCHANGE -> {
                    binding.orderButton.setOrderButtonVisible(false)
                }
                TAB_OTC -> {
                    binding.orderButton.setOrderButtonActive(true)
                    // Throttles the refresh broadcast to one per 10 seconds: selecting OTC at 0 s
                    // sends it, at 6 s does not, at 12 s sends again.
                    if (System.currentTimeMillis() - lastAdRefreshTime > 10_000) {
                        BroadcastUtils.send(this, Intent("broadcast_advertisement_list_refresh"))
                        lastAdRefreshTime = System.currentTimeMillis()
                    }
                }
                TAB_WALLET -> {
                    binding.orderButton.setOrderButtonVisible(false)
                    UrlRouter.open(this, "cc://app.example/wallet")
                    selected = false
                }
                TAB_MINE -> {
                    binding.orderButton.setOrderButtonVisible(false)
                }
            }
            selected
        }
        // Runs after all five tabs exist, so a saved index from saveState refers to a real tab.
        binding.mainTabBar.restoreState(savedInstanceState)
        binding.orderButton.setOnClickListener {
            onOrderTabClicked()
        }
        // Besides observing coupons, this enqueues a coupon fetch for a logged-in user.
        observeCoupons()
        popupsBroadcastReceiver = PopupsBroadcastReceiver()
        // Popups pushed on this action reach showPopupDialog through the inner receiver.
        BroadcastUtils.register(this, popupsBroadcastReceiver, "broadcast_popup_dialog")
        //启动后台service
        MainActivityStartService.start(this)
        // The listener is tied to the activity lifecycle; only the home and OTC tabs open the
        // share screen, and a screenshot on any other tab is ignored.
        ScreenShotListener(this,
            lifecycle,
            object: ScreenShotListener.OnScreenshotListener {
                override fun onScreenshotTaken(imagePath: Uri) {
                    Logger.d("MainActivity", "imagePath = $imagePath")
                    val intent = when (binding.mainTabBar.selectedIndex) {
                        TAB_HOME -> {
                            ScreenShotShareActivity.createIntent(this@MainActivity, imagePath, "screenshot", "home")
                        }
                        TAB_OTC -> {
                            ScreenShotShareActivity.createIntent(this@MainActivity, imagePath, "screenshot", "otc")
                        }
                        else -> null
                    }
                    intent?.let {
                        startActivity(it)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                }
            })

        val config = AppConfig.instance
        val adConfig = config.adConfig()
        // When the ad config enables a redirect, a web page for the user's locale country replaces
        // this screen, marked with no_back, and this activity finishes without routing the intent;
        // the wallet load below still runs on both branches.
        if (adConfig.isRedirectEnabled()) {
            val country = LocaleUtils.getLanguageCountry(this)
            val intent = WebActivity.newIntent(
                this, "",
                adConfig.getRedirectUrl(country)
            )
            intent.putExtra("no_back", true)
            ActivityNavigator.start(this, intent)
            finish()
        } else {
            // 处理intent中的跳转路由
            handleIntentRedirect()
        }
        walletViewModel.load("ALL")
    }

    override fun onDestroy() {
        super.onDestroy()
        BroadcastUtils.unregister(this, popupsBroadcastReceiver)
    }

    /**
     * setIntent comes first so handleIntentRedirect reads the new intent and not the launch one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.d("cc-main", "onNewIntent")
        setIntent(intent)
        if (intent.hasExtra(EXTRA_PAGE_INDEX)) {
            val tabIndex = intent.getIntExtra(EXTRA_PAGE_INDEX, -1)
            // Only 0..4 switch tabs, so a missing extra (-1) or TAB_MAIN (5) leaves the selection
            // unchanged; an intent with a page index never reaches handleIntentRedirect.
            if (tabIndex in 0..4 && binding.mainTabBar.selectedIndex != tabIndex) {
                binding.mainTabBar.currentTab = tabIndex
            }
            if (tabIndex == TAB_EXCHANGE || tabIndex == TAB_OTC) {
                // The tab was switched just above, so its fragment can be found by tag and passed
                // the intent's extras.
                val fragment = supportFragmentManager.findFragmentByTag(
                    binding.mainTabBar.getTab(
                        tabIndex
                    ).tag
                )
                Logger.d("cc-main", "fragment = $fragment")
                if (fragment is ExchangeContainerFragment) {
                    fragment.handleNewIntent(intent)
                } else if (fragment is AdContainerFragment) {
                    fragment.handleNewIntent(intent)
                }
            }
        } else {
            handleIntentRedirect()
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing all three listeners stops IM updates from touching views while the screen is
        // not in the foreground; onResume installs them again.
        ImCache.instance.orderCounts.setCountListener(null)
        ImCache.instance.orderCounts.setUnreadMessagesListener(null)
        ImCache.instance.orderCounts.setUnreadTradeListener(null)
    }

    override fun onResume() {
        super.onResume()
        Logger.d("cc-main", "onResume")
        ImCache.instance.orderCounts
          .setCountListener(object : ImCountListener {
              override fun onOrderUnreadChanged(count: Int) {
                  // Every callback runs its work on the UI thread, so the shared counters and
                  // flags are only read and written on the main thread.
                  runOnUiThread {
                      hasUnreadOrders = count > 0
                      updateOtcTabBadge()
                  }
              }

              override fun onOrderCountChanged(count: Int) {
                  runOnUiThread {
                      orderCount = count
                      if (binding.orderButton == null) return@runOnUiThread
                      binding.orderButton.setCount(count)
                      // A positive count is shown on the button itself, so the badge is hidden;
                      // with a count of 0 the badge appears if messages or trades are unread, and
                      // otherwise it is left as it was.
                      if (orderCount > 0) {
                          binding.orderButton.hideBadge()
                      } else if (hasUnreadMessages || hasUnreadTrade) {
                          binding.orderButton.showBadge()
                      }
                      if (binding.mainTabBar.selectedIndex == TAB_HOME) {
                          if (count > 0) binding.orderButton.setOrderButtonActive(true)
                          else binding.orderButton.setOrderButtonVisible(true)
                      }
                  }
              }
          })

        // Example: 2 unread messages with orderCount 0 shows the badge; the same messages with
        // orderCount 3 hide it.
        ImCache.instance.orderCounts.setUnreadMessagesListener {
            runOnUiThread {
                hasUnreadMessages = it > 0
                updateOtcTabBadge()
                if (hasUnreadMessages && orderCount == 0) {
                    binding.orderButton.showBadge()
                } else {
                    binding.orderButton.hideBadge()
                }
            }
        }
        ImCache.instance.orderCounts.setUnreadTradeListener {
            runOnUiThread {
                hasUnreadTrade = it > 0
                updateOtcTabBadge()
                if (hasUnreadTrade && orderCount == 0) {
                    binding.orderButton.showBadge()
                } else {
                    binding.orderButton.hideBadge()
                }
            }
        }

        // Restores the order button for the current tab; a logged-out user left on the wallet tab
        // is moved back to home.
        when (binding.mainTabBar.selectedIndex) {
            TAB_HOME -> {
                if (orderCount > 0) binding.orderButton.setOrderButtonActive(true)
                else binding.orderButton.setOrderButtonVisible(true)
            }
            TAB_OTC -> {
                binding.orderButton.setOrderButtonActive(true)
            }
            TAB_WALLET -> {
                binding.orderButton.setOrderButtonVisible(false)
                if (!UserSession.getInstance().isLoggedIn)
                    binding.mainTabBar.currentTab = TAB_HOME
            }
            else -> {
                binding.orderButton.setOrderButtonVisible(false)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreState in onCreate to keep the selected tab across recreation.
        binding.mainTabBar.saveState(outState)
    }

    fun selectTab(index: Int) {
        binding.mainTabBar.currentTab = index
    }

    fun getSelectedTabIndex(): Int {
        return binding.mainTabBar.selectedIndex
    }

    /**
     * 展示待展示的弹窗，MAIN 位置的弹窗优先
     */
    fun showTabPopup(index: Int) {
        // A TAB_MAIN popup takes precedence: if one is pending and unshown it is shown, and the
        // tab's own popup waits for the next call. Shown beans stay in the map, so later
        // broadcasts are compared against them.
        var bean = popupsByTab[TAB_MAIN]
        if (bean == null || bean.isShown) {
            bean = popupsByTab[index]
        }
        if (bean != null && !bean.isShown) {
            Logger.d("cc-main", "popup dialog:" + JsonUtils.toJson(bean))
            PopupDialogs.show(this, bean)
            bean.isShown = true
        }
    }

    /**
     * 弹窗展示逻辑
     */
    private fun showPopupDialog(infoBean: PopupDialogInfoBean) {
        // A popup with an empty position, or one matching no known position, is dropped.
        if (TextUtils.isEmpty(infoBean.position)) return
        Logger.d("cc-main", "popup dialog:" + JsonUtils.toJson(infoBean))
        val index = when (infoBean.position) {
            "MINE" -> TAB_MINE
            "OTC" -> TAB_OTC
            "EXCHANGE" -> TAB_EXCHANGE
            "WALLET" -> TAB_WALLET
            "HOMEPAGE" -> TAB_HOME
            "MAIN" -> TAB_MAIN // 不和某个TAB绑定
            else -> return
        }

        // 检查，优先级对比，
        val oldInfo = popupsByTab[index]
        val rules = PopupRules
        // A new popup is stored if its slot is empty, or if PopupRules.isBlocked accepts it, or if
        // the stored one is unshown and the new priority is not higher. Example: stored unshown
        // priority 3 is replaced by priority 2 or 3 but kept against 5, and once the stored one is
        // shown, later popups are stored only through isBlocked.
        if (oldInfo == null || rules.isBlocked(infoBean) ||
            !oldInfo.isShown &&
            infoBean.priority <= oldInfo.priority
        ) {
            popupsByTab[index] = infoBean
            // A stored popup is shown at once only if it belongs to the selected tab or to
            // TAB_MAIN and the activity is resumed; otherwise it waits for showTabPopup.
            if ((index == binding.mainTabBar.selectedIndex || index == TAB_MAIN) && lifecycle.currentState == Lifecycle.State.RESUMED) {
                PopupDialogs.show(this, infoBean)
                infoBean.isShown = true
            }
        }
    }

    /**
     * Observed with this activity as lifecycle owner, so updates stop when it is destroyed.
     */
    private fun observeCoupons() {
        CouponStore.coupons.observe(this) { couponList: List<CouponBean>? ->
            if (couponList != null && couponList.isNotEmpty()) {
                // The tip appears only when the list is non-empty and the first coupon's
                // coupon_id, converted to Long, exceeds ClockHelper.getServerTime(); every other
                // case removes the tip.
                if (couponList.first().coupon_id.toLong() > ClockHelper.getServerTime()) {
                    val parent = binding.mainTabBar.getTab(
                        TAB_MINE
                    ).icon.parent as View
                    // The x value is the centre of the mine tab's container: x 600 and width 144
                    // give 672.
                    val left = parent.x
                    val width = parent.width
                    val x = (left + width / 2).toInt()
                    val y = binding.mainTabBar.getTab(TAB_MINE).icon.top
                    showCouponTipAt(x, y)
                } else {
                    removeCouponTip()
                }
            } else {
                removeCouponTip()
            }
        }
        // The fetch runs only for a logged-in user.
        if (UserSession.getInstance().isLoggedIn) {
            val getCouponsRequest = OneTimeWorkRequest.Builder(
              GetCouponsWorker::class.java
            ).build()
            WorkManager.getInstance(ColaApplication.getContext()).enqueue(getCouponsRequest)
        }
    }

    // 在“我的”tab 上方显示优惠券提示
    private fun showCouponTipAt(centerX: Int, top: Int) {
        // Any earlier tip is removed first, so at most one tip view is in the layout; a zero value
        // for either coordinate adds nothing.
        removeCouponTip()
        if (centerX != 0 && top != 0) {
            val tipView = TextView(this)
            tipView.setBackgroundResource(R.drawable.coupons_tips_background)
            tipView.setText(R.string.coupon_welfare)
            tipView.textSize = 10f
            tipView.setTextColor(Color.WHITE)
            tipView.gravity = Gravity.CENTER
            couponTipView = tipView
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            params.alignWithParent = true
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.main_tab_bar)
            // Measuring with 0 for both specs (UNSPECIFIED) gives the wrap-content size needed to
            // place the tip before it is laid out.
            couponTipView!!.measure(0, 0)
            val left = centerX - couponTipView!!.measuredWidth / 2
            // With ALIGN_TOP to the tab bar, the top margin top − height lifts the tip so its
            // bottom meets the icon top. Example: centerX 672 and width 80 give a left margin of
            // 632; height 30 and top 12 give −18.
            params.setMargins(left, -(couponTipView!!.measuredHeight - top), 0, 0)
            binding.rootLayout.addView(couponTipView, params)
        }
    }

    private fun removeCouponTip() {
        if (couponTipView != null) {
            binding.rootLayout.removeView(couponTipView)
        }
    }

    private fun setTabBadgeVisibility(index: Int, visibility: Int) {
        val holder = binding.mainTabBar.getTab(index)
        holder.badgeView.visibility = visibility
    }

    /**
     * The OTC badge shows if any of the three unread flags is set; INVISIBLE keeps its layout
     * space when hidden.
     */
    private fun updateOtcTabBadge() {
        if (!hasUnreadOrders && !hasUnreadMessages && !hasUnreadTrade) {
            setTabBadgeVisibility(TAB_OTC, View.INVISIBLE)
        } else {
            setTabBadgeVisibility(TAB_OTC, View.VISIBLE)
        }
    }

    private fun reportOrderClick() {
        val eventName: String
        // Only the home and OTC tabs report a click event; other tabs return without tracking.
        when (binding.mainTabBar.selectedIndex) {
            TAB_HOME -> eventName = "home_order_click"
            TAB_OTC -> eventName = "otc_order_click"
            else -> return
        }
        // JSONObject.put declares JSONException, so a failure only prints the trace and the event
        // is not sent.
        try {
            val `object` = JSONObject()
            `object`.put("order_count", orderCount)
            EventTracker.track(eventName, `object`)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Logged-in users open the order list and a click event is recorded; others get the login
     * screen in LOGIN mode.
     */
    private fun onOrderTabClicked() {
        if (UserSession.getInstance().isLoggedIn) {
            ActivityNavigator.start(this, OrderListActivity::class.java)
            reportOrderClick()
        } else {
            ActivityNavigator.start(this, LoginRegisterContainer.createIntent(this, "LOGIN", null, null))
        }
    }

    private fun handleIntentRedirect() {
        // A splash redirect URL wins over everything else and ends the routing.
        val url: String = intent.getStringExtra(EXTRA_SPLASH_REDIRECT) ?: ""
        if (!TextUtils.isEmpty(url)) {
            UrlRouter.open(this, url)
            return
        }
        // Without a splash redirect, a "redirect" string extra takes precedence over the intent's
        // data URI; with neither, routing stops.
        val uri: Uri?
        uri = if (intent.hasExtra("redirect")) {
            Uri.parse(intent.getStringExtra("redirect"))
        } else {
            intent.getData()
        }
        Logger.d("cc-main", "uri = $uri")
        if (uri == null) return
        Logger.i("cc-main", "main  action uri:$uri")
        // Links with the app's own scheme and host first record the push channel with its id and
        // store any ref query value as the invite code, then go to the router.
        if (TextUtils.equals(uri.getScheme(), "cc") &&
            TextUtils.equals(uri.getHost(), "app.example")
        ) {
            // 添加渠道统计
            val push_channel = uri.getQueryParameter("push_channel")
            if (!TextUtils.isEmpty(push_channel)) {
                EventTracker.setPushInfo(uri.getQueryParameter("id"), push_channel)
            }
            val ref = uri.getQueryParameter("ref")
            // The non-null assertion holds because isEmpty has just filtered out null and empty
            // values.
            if (!TextUtils.isEmpty(ref)) DeviceUtils.setInviteCode(ref!!)

            UrlRouter.open(this, uri.toString())
        } else if (TextUtils.equals(uri.scheme, "rong") && TextUtils.equals(
            uri.getQueryParameter(
              "isFromPush"
            ), "true"
          )
        ) {
            // Rong push options are nested JSON: an "rc" string holds the notification id and
            // sender, and an "appData" string may hold chat_id.
            val options: String?
            options = intent.getStringExtra("options")
            Logger.i("cc-main", "options:$options")
            if (options != null) {
                try {
                    val bundle = JSONObject(options)
                    if (bundle.has("rc")) {
                        val rcStr = bundle.getString("rc")
                        val rc = JSONObject(rcStr)
                        val id = rc.optString("id")
                        val fromUserId = rc.optString("fromUserId")
                        if (!TextUtils.isEmpty(id)) {
                            RongPushClient.recordNotificationEvent(id)
                        }
                        if (bundle.has("appData")) {
                            val appData = bundle.getString("appData")
                            val appDataObj = JSONObject(appData)
                            if (appDataObj.has("chat_id")) {
                                val chatId = appDataObj.getString("chat_id")
                                val uriNew = Uri.Builder().scheme("cc")
                                  .authority("app.example")
                                  .path("/otc/order").appendQueryParameter("chat_id", chatId)
                                  .appendQueryParameter("fromUserId", fromUserId)
                                  .build()
                                UrlRouter.open(this, uriNew.toString())
                            }
                        }
                    }
                } catch (e: JSONException) {
                    // A malformed payload is logged and reported, and no route is opened.
                    Logger.printErrStackTrace("cc-main", e, "Pares options error")
                    ErrorReporter.report(e)
                }
            }
        }
    }

    /**
     * Being an inner class gives it access to the activity's popup map and tab bar.
     */
    inner class PopupsBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (TextUtils.equals("broadcast_popup_dialog", intent.action)) {
                // A list extra takes precedence over a single one; list items are passed in order,
                // so the priority rule in showPopupDialog decides between items for the same
                // position.
                if (intent.hasExtra(EXTRA_DIALOG_INFO_LIST)) {
                    val data =
                      intent.getParcelableArrayListExtra<PopupDialogInfoBean>(
                        EXTRA_DIALOG_INFO_LIST
                      )
                    if (data != null) for (infoBean in data) {
                        showPopupDialog(infoBean)
                    }
                } else if (intent.hasExtra(EXTRA_DIALOG_INFO)) {
                    val dialogInfo =
                      intent.getParcelableExtra<PopupDialogInfoBean>(
                        EXTRA_DIALOG_INFO
                      )
                    if (dialogInfo != null) {
                        showPopupDialog(dialogInfo)
                    }
                }
            }
        }
    }

    companion object {
        const val TAB_HOME: Int = 0
        const val TAB_EXCHANGE: Int = 1
        const val TAB_OTC: Int = 2
        const val TAB_WALLET: Int = 3
        const val TAB_MINE: Int = 4
        /**
         * TAB_MAIN is not a tab in the bar, only a popup map key for popups shown on any tab.
         */
        const val TAB_MAIN: Int = 5
        // 对应的参数的key
        const val EXTRA_DIALOG_INFO: String = "dialog_info"
        const val EXTRA_DIALOG_INFO_LIST: String = "dialog_info_list"
        const val EXTRA_SIDE: String = "side"
        const val EXTRA_SYMBOL: String = "symbol"
        const val EXTRA_TRADE_TYPE: String = "trade_type"
        const val EXTRA_PAGE_INDEX: String = "page_index"
        const val EXTRA_SPLASH_REDIRECT: String = "splash_redirect"

        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            // CLEAR_TASK with NEW_TASK clears the existing task, so this activity becomes its
            // only, root activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Both injected fields must be set before androidInjector or walletViewModel is first used.
     */
    @Inject
    lateinit var dispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    @Inject
    lateinit var walletViewModelFactory: WalletViewModelFactory
}
