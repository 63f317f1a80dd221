/*
 * Builds the home screen: a banner area, announcement and blog tickers, live news, operation and
 * quick-entry grids, tutorial and report tiles, and a tabbed pager of trading categories. Each
 * pull-to-refresh fires several loads at once: the config cache refresh, tickers, the home
 * summary, live news, the guide state and the categories. The two network requests mark themselves
 * in a shared set, and the refresh spinner stops only once that set is empty. Config-driven
 * sections are redrawn from HomeConfigCache at start-up and again whenever a banner-change
 * broadcast arrives. Animations and per-visit checks follow the fragment's visibility.
 */
package com.jalnevik.coincola.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import coil.load
import coil.transform.RoundedCornersTransformation
import com.google.android.material.tabs.TabLayoutMediator
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.QuickEntrancesData
import com.jalnevik.coincola.bean.exchange.ExchangeCategory
import com.jalnevik.coincola.bean.news.LiveNewsBean
import com.jalnevik.coincola.bean.other.BannerBean
import com.jalnevik.coincola.bean.other.NoticeBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.model.cache.HomeConfigCache
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.others.HomeConfigResponse
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.ViewPagerBindingFragmentKT
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.common.adapter.BannerPagerAdapter
import com.jalnevik.coincola.ui.exchange.TickerContainerActivity
import com.jalnevik.coincola.ui.home.adapter.CategoryPagerAdapter
import com.jalnevik.coincola.ui.home.adapter.LiveNewsAdapter
import com.jalnevik.coincola.ui.home.adapter.NoticeListAdapter
import com.jalnevik.coincola.ui.home.adapter.OperateGridAdapter
import com.jalnevik.coincola.ui.home.adapter.QuickEntranceAdapter
import com.jalnevik.coincola.ui.home.view.NoticesTextSwitcher
import com.jalnevik.coincola.ui.home.vm.FavoritesViewModel
import com.jalnevik.coincola.ui.home.vm.TickerViewModel
import com.jalnevik.coincola.ui.news.NewsListActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.GridSpacesDecoration
import com.jalnevik.coincola.view.dialog.IPLimitedTipsDialog
import com.jalnevik.coincola.view.dialog.KycGuideDialog
import com.jalnevik.coincola.databinding.FragmentHomeBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Views are only touched on the main thread: background requests switch back to Dispatchers.Main
 * before updating requestList or any view.
 */
class HomeFragment : ViewPagerBindingFragmentKT<FragmentHomeBinding>(), Injectable {

    /**
     * Each of these adapters is created once, the first time its section gets data, and is reused
     * by later refreshes through setData.
     */
    private var quickEntrancesAdapter: QuickEntranceAdapter? = null // 快捷入口
    private var operateGridAdapter: OperateGridAdapter? = null // 运营banner图
    private var noticesAdapter: NoticeListAdapter? = null // 公告列表
    private var blogAdapter: NoticeListAdapter? = null // blog列表
    private var liveNewsAdapter: LiveNewsAdapter? = null // 实时快讯
    private var categoryAdapter: CategoryPagerAdapter? = null // 交易点
    /**
     * Set the first time the IP-limit dialog is attempted, so the dialog appears at most once for
     * each fragment instance.
     */
    private var isShowed: Boolean = false
    /**
     * Must be true, together with isShowed being false, for the IP-limit dialog to appear when the
     * fragment becomes visible.
     */
    private var isNeedShow = false
    /**
     * Page to select on the first category load. Null means nothing has been chosen yet, an index
     * means it is waiting to be applied, and -1 means the initial selection has already been made
     * and must not be applied again.
     */
    private var initPosition: Int? = null
    /**
     * Assigned in initCategoriesView, so refreshCategoriesView must not run before it. The
     * categories observer is registered after that call, which keeps this order.
     */
    private lateinit var mediator: TabLayoutMediator
    /**
     * Registered in initView and unregistered in onDestroyView, so it only acts while the view
     * exists.
     */
    private var bannerReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "broadcast_wallet_currency_change" -> { // 钱包币种变化
                    // A currency change while the fragment is hidden is ignored. onVisibleChanged
                    // refreshes the tickers anyway when the page is shown again.
                    if (isFragmentVisible) {
                        tickerViewModel.refreshTickers()
                    }
                }
                "broadcast_banner_changed" -> lifecycleScope.launch {
                    // Redraws the config-driven sections from whatever the cache currently holds,
                    // which may be null, in which case placeholders are shown.
                    refreshDynamicView(HomeConfigCache.instance.getHomeConfig())
                }// BANNER展示状态变化
            }
        }
    }
    /**
     * Keys of the home requests still in flight. Because it is a set, a key added twice is held
     * once, and a single removal clears it.
     */
    private val requestList = HashSet<String>()
    private var guideManager = GuideManager() // 开启交易引导状态管理
    /**
     * Keyed by category id. Being a LinkedHashMap, its values iterate in insertion order, so each
     * category keeps the pager slot it got when it was first added.
     */
    private val fragmentMap: MutableMap<Int, Fragment> = mutableMapOf()//自选和同所交易点的映射
    /**
     * Called after every request completes. The spinner stops only when no tracked request is
     * pending, for example once both the summary and the live-news requests have returned.
     */
    fun finishRefreshLayout() {
        if (requestList.isEmpty()) {
            binding?.refreshLayout?.finishRefresh()
        }
    }

    companion object {
        // 请求标记key
        private const val REQUEST_SUMMARY = "request_summary"
        private const val REQUEST_LIVE_NEWS = "request_live_news"
    }

    // 同所自选交易点ViewModel
    private val tickerViewModel: TickerViewModel by viewModels(ownerProducer = { ColaApplication.viewModelStoreOwner })

    /**
     * Scoped to this fragment, unlike the ticker ViewModel, which lives in the application-wide
     * store owner and is shared beyond this screen.
     */
    private val categoriesViewModel: FavoritesViewModel by viewModels()
    /**
     * Tab titles in the current category order. The mediator's tab callback reads this by
     * position, so it must be filled before mediator.attach().
     */
    private var categoriesName: MutableList<String> = mutableListOf()

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentHomeBinding
        get() = FragmentHomeBinding::inflate

    /**
     * Wires up every view through binding!!, so it must run while the view binding exists. The
     * cached config is drawn first, then refreshData fetches fresh data, so the screen shows stale
     * content instead of blanks while loading.
     */
    override fun initView(view: View?, savedInstanceState: Bundle?) {
        setOnClickListener()

        // banner圖
        binding!!.homeBanner.banner.setIndicatorMargin(SystemUtils.dip2px(16f), 0, 0, SystemUtils.dip2px(16f))
            .setIndicatorSliderGap(SystemUtils.dip2px(2f)).setIndicatorSliderWidth(SystemUtils.dip2px(12f))
            .setAdapter(BannerPagerAdapter(activity)).setOnPageClickListener { view, position ->
                onPageClicked(position)
            }.setScrollDuration(1000).setInterval(2500)

        // 公告
        binding!!.notices.setMoreClickListener { view -> // 公告
            UrlRouter.open(
                context,
                ActivityContentHelper.getWebBaseUrl() + "w/acts/announcements/v1"
            )
        }
        // The guide view's KYC entry opens its dialog in the child fragment manager, tying the
        // dialog to this fragment's lifetime.
        binding?.homeBanner?.guideView?.setOnKycGuideClickListener { KycGuideDialog().show(childFragmentManager,"KycGuideDialog") }
        binding!!.notices.setIconRes(R.drawable.announce_notice)

        binding!!.blogNotices.setMoreClickListener { view -> // blog
            UrlRouter.open(
                context,
                ActivityContentHelper.getWebBaseUrl() + "w/acts/announcements/blogs"
            )
        }
        binding!!.blogNotices.setIconRes(R.drawable.blog_notice)

        // 实时快讯
        binding!!.liveNews.setIconRes(R.drawable.news_icon)
        binding!!.liveNews.setMoreClickListener { onLiveNewsMoreClicked() }
        // The item payload is cast to LiveNewsBean, so the live-news adapter must only supply
        // items of that type.
        binding!!.liveNews.setOnItemClickListener(object : NoticesTextSwitcher.OnItemClickListener {
            override fun onItemClick(view: View, data: Any) {
                ActivityNavigator.start(
                    requireContext(),
                    NewsListActivity.createIntent(
                        requireContext(),
                        data as LiveNewsBean
                    )
                )
                EventTracker.track("home_brief")
            }
        })
        // Four columns for the operation grid. Its adapter is attached later, in
        // refreshDynamicView.
        binding!!.operationList.layoutManager = GridLayoutManager(context, 4)
        lifecycleScope.launch {
            refreshDynamicView(HomeConfigCache.instance.getHomeConfig())
        }

        // 注册banner变化与钱包币种变化广播
        BroadcastUtils.register(
            requireActivity(), bannerReceiver,
            "broadcast_banner_changed", "broadcast_wallet_currency_change"
        )

        // 初始化快捷入口
        val recyclerView = binding!!.quickEntranceList
        val layoutManager = GridLayoutManager(context, 2)
        // Two columns. When the number of quick entries is odd, HomeSpanSizeLookup lets the last
        // one span both.
        layoutManager.spanSizeLookup = HomeSpanSizeLookup(recyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(
            GridSpacesDecoration(
                SystemUtils.dip2px(4f),
                SystemUtils.dip2px(4f)
            )
        )
        // 初始化下拉刷新监听
        binding!!.refreshLayout.setOnRefreshListener { refreshData() }

        // Must come before the observer below, because refreshCategoriesView uses the mediator and
        // adapter created here.
        initCategoriesView()
        // LiveData bound to viewLifecycleOwner, so updates stop after onDestroyView and a
        // recreated view gets a fresh observer.
        categoriesViewModel.getCategories().observe(viewLifecycleOwner) { categories ->
            refreshCategoriesView(categories)
        }
        // 拉取首页首次数据
        refreshData()
    }

    /**
     * Clearing requestList drops the keys of requests cancelled together with the view's lifecycle
     * scope, so they do not hold up a later refresh.
     */
    override fun onDestroyView() {
        BroadcastUtils.unregister(requireContext(), bannerReceiver)
        requestList.clear()
        super.onDestroyView()
    }

    /**
     * Becoming visible restarts the tickers and animations, forces MainActivity's first tab,
     * whitens the status bar and re-checks the guide state. Becoming hidden stops the animations
     * and spinners and forgets pending request keys.
     */
    override fun onVisibleChanged(isVisible: Boolean) {
        super.onVisibleChanged(isVisible)
        if (isVisible) {
            tickerViewModel.refreshTickers()
            startAllAnimation()

            (requireActivity() as MainActivity).selectTab(0)
            // Shown only on a visible transition where isNeedShow is set and no earlier attempt
            // was made.
            if (!isShowed && isNeedShow) {
                showIPLimitedDialog()
            }
            SystemUtils.setStatusBarColor(
                requireActivity(),
                ContextCompat.getColor(requireContext(), R.color.white)
            )
            requestGuideState()
        } else {
            stopAllAnimation()
            binding?.refreshLayout?.finishRefresh()
            binding?.refreshLayout?.finishLoadMore()
            // Requests still running will remove keys that are already gone, which has no effect,
            // and finishRefreshLayout then sees an empty set.
            requestList.clear()
        }
    }

    // 引导开启交易
    private fun requestGuideState() {
        // Runs in the view lifecycle scope, so it is cancelled when the view is destroyed and
        // never touches a dead binding.
        viewLifecycleOwner.lifecycleScope.launch {
            // Any error in the flow is turned into "None", and firstOrNull takes only the first
            // state, giving null if the flow ends empty.
            val guide = guideManager.getGuideState()
                .catch { emit("None") }.firstOrNull()
            // No guide (error, empty flow or "None") hides the guide view and shows the banner.
            if (guide == "None" || guide == null) {
                binding?.homeBanner?.guideView?.visibility = View.GONE
                binding?.homeBanner?.banner?.visibility = View.VISIBLE
            } else {
                binding?.homeBanner?.guideView?.setGuideState(guide)
                binding?.homeBanner?.guideView?.visibility = View.VISIBLE
                // In these four states the guide view and the banner are shown together. Any other
                // state shows only the guide view.
                when (guide) {
                    "AuthenticationFailed",
                    "VerifyingState",
                    "AuthenticationChecking",
                    "GuideTrade" -> {
                        binding?.homeBanner?.banner?.visibility = View.VISIBLE
                    }
                    else -> {
                        binding?.homeBanner?.banner?.visibility = View.GONE
                    }
                }
            }
        }
    }

    // 刷新首页数据
    private fun refreshData() {
        // All six loads start without waiting on each other. Only the summary and live-news
        // requests take part in the requestList check that ends the refresh animation.
        HomeConfigCache.instance.refresh() // 拉取动态配置信息
        tickerViewModel.refreshTickers()
        requestHomeSummary() // 拉取首页数据
        requestLiveNewsData() // 拉取实时快讯数据
        requestGuideState() // 引导开启交易
        categoriesViewModel.loadCategories() // 拉取交易点分类列表
    }

    /**
     * Swiping is turned off, so pages change only by tapping a tab. Each page change and layout
     * change re-measures the current child so the pager's height fits it.
     */
    private fun initCategoriesView() {
        categoryAdapter = CategoryPagerAdapter(this)
        binding?.categoryPager?.setAdapter(categoryAdapter!!)
        // Created once here but attached only after fragments exist. refreshCategoriesView
        // detaches and re-attaches it on each update.
        mediator = TabLayoutMediator(
            binding!!.categoryTabs,
            binding!!.categoryPager.getViewPager2()
        ) { tab, position ->
            tab.text = categoriesName[position]
        }
        binding?.categoryPager?.getViewPager2()?.isUserInputEnabled = false
        binding?.categoryPager?.addOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                binding?.categoryPager?.measureChildAtPosition(position) // 高度自适应
            }
        })
        // Layout changes, for example a child's content growing, re-measure the current page
        // through updateHeight.
        binding?.categoryPager?.addOnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int -> updateHeight() }
        // 点击更多去交易Tab
        binding?.tickersMore?.setOnClickListener {
            EventTracker.track("home_ex_list")
            ActivityNavigator.start(
                requireContext(),
                TickerContainerActivity.createIntent(requireContext(), "USDT")
            )
        }
    }

    /**
     * Sizes the pager to the page that is showing, so pages of different heights do not leave gaps
     * or get clipped.
     */
    fun updateHeight() {
        binding?.categoryPager?.let {
            val index = it.getCurrentItem()
            binding?.categoryPager?.measureChildAtPosition(index)
        }
    }

    /**
     * An empty list hides the whole category block. Otherwise each category reuses its fragment by
     * id and passes in up to six symbols, or creates a new fragment. Fragments for ids no longer
     * present are dropped, the adapter gets the remaining fragments, and the tabs are rebuilt.
     */
    private fun refreshCategoriesView(categories: List<ExchangeCategory>) {
        if (categories.isNotEmpty()) {
            categoriesName.clear()
            // Detach first so the mediator does not rebuild tabs from a half-filled
            // categoriesName.
            mediator.detach()

            for (i in categories.indices) {

                val category = categories[i]
                categoriesName.add(category.categoryName!!)
                // An existing fragment is updated in place through SymbolsListener rather than
                // replaced, so its page state survives a refresh.
                val existFragment = fragmentMap[category.categoryId]
                // 该分类下的币对
                val symbols = category.tickers?.map { it.symbol }?.take(6)
                    ?.toCollection(ArrayList()) ?: ArrayList()

                if (category.isFavorite) {
                    if (existFragment == null) {
                        val fragment = FavoriteTickersFragment.newInstance(symbols) as Fragment
                        category.categoryId?.toInt()?.let {
                            fragmentMap[it] = fragment
                        }

                    } else {
                        if (existFragment is SymbolsListener) {
                            existFragment.updateSymbols(symbols)
                        }
                    }
                    // The first favourite category with at least one symbol becomes the initial
                    // page. For example, if the favourites sit at index 0 and are non-empty,
                    // initPosition becomes 0.
                    if (symbols.isNotEmpty() && initPosition == null) {
                        initPosition = i
                    }
                } else {
                    // A category without an id creates a fragment that is never stored, so it does
                    // not get a page.
                    if (existFragment == null) {//交易点 新建
                        val fragment = ExchangeTickersFragment.newInstance(symbols) as Fragment
                        category.categoryId?.toInt()?.let {
                            fragmentMap[it] = fragment
                        }

                    } else { //交易点 更新
                        if (existFragment is SymbolsListener) {
                            existFragment.updateSymbols(symbols)
                        }
                    }
                }
            }
            // Removing keys from the keys view also removes their fragments from the map, for
            // example a category the server stopped returning.
            fragmentMap.keys.retainAll(categories.mapNotNull { it.categoryId?.toInt() }.toSet())
            // Page order comes from the map's insertion order, while tab titles come from the
            // current categoriesName order.
            categoryAdapter?.setFragments(fragmentMap.values.toList())
            mediator.attach()

            //缓存的页数与可以切换的所有交易点的总数量一致
            binding?.categoryPager?.getViewPager2()?.offscreenPageLimit = fragmentMap.values.size
            // An index found above is applied once without animation, then locked with -1. When no
            // non-empty favourite was found and there are at least two pages, page 1 is chosen
            // instead. For categories [empty favourites, A, B], that selects A.
            if (initPosition != null && initPosition!! >= 0) {
                binding?.categoryPager?.setCurrentItem(initPosition!!, false)
                initPosition = -1
            } else if (initPosition == null && fragmentMap.values.size >= 2) {
                binding?.categoryPager?.setCurrentItem(1, false)
                initPosition = -1
            }
            binding?.categoryTabs?.visibility = View.VISIBLE
            binding?.categoryDivider?.visibility = View.VISIBLE
            binding?.categoryPager?.visibility = View.VISIBLE
            binding?.tickersMore?.visibility = View.VISIBLE
        } else {
            binding?.categoryTabs?.visibility = View.GONE
            binding?.categoryDivider?.visibility = View.GONE
            binding?.categoryPager?.visibility = View.GONE
            binding?.tickersMore?.visibility = View.GONE
        }
    }

    // 进入IP限制Dialog
    private fun showIPLimitedDialog() {
        // Marked before the dialog check, so even a dialog already present counts as this
        // fragment's single showing.
        isShowed = true
        // The tag check stops a second copy from stacking if one is already showing, for example
        // after recreation.
        if (parentFragmentManager.findFragmentByTag("IPLimitedTipsDialog") == null) {
            val dialog = IPLimitedTipsDialog()
            dialog.show(parentFragmentManager, "IPLimitedTipsDialog")
        }
    }

    /**
     * Only a BannerBean with a non-null url is tracked and opened. Any other item, or a bean
     * without a url, is ignored.
     */
    private fun onPageClicked(position: Int) {
        var bean: BannerBean? = null
        val any = binding?.homeBanner?.banner?.data?.get(position)
        if (any is BannerBean) {
            bean = any
        }

        bean?.let {
            it.url?.let { url ->
                EventTracker.track(
                    "banner_click",
                    url
                )
                UrlRouter.open(context, it.url)
            }
        }
    }

    /**
     * A non-null config redraws the banner, blogs, notices, operations, school tiles and report
     * tile, hiding any list section that is empty. A null config hides notices and operations and
     * puts a single placeholder item into the banner.
     */
    fun refreshDynamicView(config: HomeConfigResponse?) {
        if (null != config) {
            // One banner, or none, turns off the indicator, auto-play and looping. Two or more
            // turn them on.
            setEnableBannerIndicator(config.banners.size > 1)
            binding?.homeBanner?.banner?.refreshData(config.banners) // banner更新

            refreshBlogNotices(config.blogs)
            val noticesList = config.notices
            if (!noticesList.isNullOrEmpty()) {
                // The notice adapter is attached only once. Later configs just replace its data.
                if (null == noticesAdapter) {
                    noticesAdapter = NoticeListAdapter(context)
                    binding?.notices?.setAdapter(noticesAdapter!!)
                }
                noticesAdapter!!.setData(config.notices)
                binding?.notices?.visibility = View.VISIBLE
            } else {
                binding?.notices?.visibility = View.GONE
            }

            // 运营活动list初始化
            if (config.operations.isNullOrEmpty()) {
                binding?.operationList?.visibility = View.GONE
            } else {
                val operatorGrid = binding?.operationList
                if (operatorGrid != null) {
                    operatorGrid.visibility = View.VISIBLE
                    if (operateGridAdapter == null) {
                        operateGridAdapter = OperateGridAdapter(requireContext())
                        operatorGrid.adapter = operateGridAdapter
                    }
                    operateGridAdapter!!.setData(config.operations)
                }
            }
            // 教学banner图区域更新
            val newBannerSet = config.school
            // School and report tiles are updated only when present. If a later config omits them,
            // the previous images and titles stay on screen.
            if (null != newBannerSet) {
                val nbSchool = binding?.ivTutorialLeft
                if (nbSchool != null) {
                    nbSchool.load(newBannerSet.leftImageUrl) {// 左图
                        transformations(RoundedCornersTransformation(SystemUtils.dip2px(2f).toFloat()))// 圆角
                    }
                }
                val nbOtc = binding?.ivTutorialRight
                if (nbOtc != null) {
                    nbOtc.load(newBannerSet.rightImageUrl) {
                        transformations(RoundedCornersTransformation(SystemUtils.dip2px(2f).toFloat()))// 圆角
                    }
                }
                binding?.schoolTitle?.setTitle(newBannerSet.title)
                binding?.schoolTitle?.setDescribe(newBannerSet.desc)
            }
            val cola = config.report
            if (null != cola) {
                val cbCola = binding?.ivNews
                if (cbCola != null) {
                    cbCola.load(cola.bannerImageUrl) {
                        transformations(RoundedCornersTransformation(SystemUtils.dip2px(2f).toFloat()))// 圆角
                    }
                }

                binding?.reportTitle?.setTitle(cola.title)
                binding?.reportTitle?.setDescribe(cola.desc)
            }
        } else {
            binding?.operationList?.visibility = View.GONE
            binding?.notices?.visibility = View.GONE
            setEnableBannerIndicator(false) // 重设banner indicator
            // A single empty BannerBean keeps the banner from being blank. Indicator and looping
            // were just turned off for it.
            binding?.homeBanner?.banner?.refreshData(listOf(BannerBean())) // 给banner添加占位图
        }
    }

    // banner indicator处理
    private fun setEnableBannerIndicator(isEnabled: Boolean) {
        val banner = binding?.homeBanner?.banner
        if (isEnabled) {
            banner?.setIndicatorVisibility(View.VISIBLE)?.setAutoPlay(true)?.setCanLoop(true)
        } else {
            banner?.setIndicatorVisibility(View.GONE)?.setAutoPlay(false)?.setCanLoop(false)
        }
    }

    // 实时快讯
    fun refreshLiveNewsView(liveNewsBeanList: List<LiveNewsBean>?) {
        // The section is hidden only when the language is neither cn nor hk and the list is empty.
        // For cn or hk the section is always shown, even with an empty or null list.
        val lang = LocaleUtils.getLanguage(requireContext())
        if ("cn" != lang && "hk" != lang && liveNewsBeanList.isNullOrEmpty()
        ) {
            binding?.liveNews?.visibility = View.GONE
            return
        }
        binding?.liveNews?.visibility = View.VISIBLE
        if (null == liveNewsAdapter) {
            liveNewsAdapter = LiveNewsAdapter(context)
            binding?.liveNews?.setAdapter(liveNewsAdapter!!)
        }
        liveNewsAdapter!!.setData(liveNewsBeanList)
    }

    // blog列表
    private fun refreshBlogNotices(blogs: List<NoticeBean>?) {
        // Blogs are shown only outside cn and hk, and only when there are entries. This is the
        // opposite language rule from live news.
        val lang = LocaleUtils.getLanguage(requireContext())
        if (blogs.isNullOrEmpty() || "cn" == lang || "hk" == lang) {
            binding?.blogDivider?.visibility = View.GONE
            binding?.blogNotices?.visibility = View.GONE
            return
        }
        if (null == blogAdapter) {
            blogAdapter = NoticeListAdapter(context)
            binding?.blogNotices?.setAdapter(blogAdapter!!)
        }
        blogAdapter!!.setData(blogs)
        binding?.blogNotices?.visibility = View.VISIBLE
        binding?.blogDivider?.visibility = View.VISIBLE
    }

    // 设置滚动条目是否自动滚动
    private fun startAllAnimation() {
        // Notices always flip. Blog and live-news tickers flip only when visible, because their
        // visibility depends on language and data.
        binding?.homeBanner?.banner?.startLoop()
        binding?.notices?.startFlipping()
        if (binding?.blogNotices?.visibility == View.VISIBLE) {
            binding?.blogNotices?.startFlipping()
        }
        if (binding?.liveNews?.visibility == View.VISIBLE) {
            binding?.liveNews?.startFlipping()
        }
    }

    private fun stopAllAnimation() {
        binding?.homeBanner?.banner?.stopLoop()
        binding?.notices?.stopFlipping()
        binding?.blogNotices?.stopFlipping()
        binding?.liveNews?.stopFlipping()
    }

    /**
     * A null or empty list hides the quick-entry grid. Otherwise the adapter is created once and
     * given the new list.
     */
    fun refreshHomeSummaryView(quickEntrances: List<QuickEntrancesData>?) {
        if (quickEntrances.isNullOrEmpty()) {
            binding?.quickEntranceList?.visibility = View.GONE
        } else {
            val summaryList = binding?.quickEntranceList
            summaryList?.let {
                it.visibility = View.VISIBLE
                if (null == quickEntrancesAdapter) {
                    quickEntrancesAdapter = QuickEntranceAdapter()
                    summaryList.adapter = quickEntrancesAdapter
                }
                quickEntrancesAdapter!!.setData(quickEntrances)
            }
        }
    }

    // 教学更多点击
    private fun onTeachingMoreClicked() {
        // Every tutorial and report click reads the config at click time, so it follows the latest
        // cached config. A missing section makes the click do nothing.
        lifecycleScope.launch {
            val newEducationBannerSet = HomeConfigCache.instance.getHomeConfig()?.school
            if (null != newEducationBannerSet) {
                EventTracker.track("home_school_list")
                UrlRouter.open(requireContext(), newEducationBannerSet.url)
            }
        }
    }

    // 教学banner点击  币币
    private fun onRlExchangeTeachingClicked() {
        lifecycleScope.launch {
            val newEducationBannerSet = HomeConfigCache.instance.getHomeConfig()?.school
            if (null != newEducationBannerSet) {
                EventTracker.track("home_school_detail")
                UrlRouter.open(requireContext(), newEducationBannerSet.leftLinkUrl)
            }
        }
    }

    // 教学banner点击 OTC
    private fun onRlOtcTeachingClicked() {
        lifecycleScope.launch {
            val newEducationBannerSet = HomeConfigCache.instance.getHomeConfig()?.school
            if (null != newEducationBannerSet) {
                EventTracker.track("home_school_detail")
                UrlRouter.open(requireContext(), newEducationBannerSet.rightLinkUrl)
            }
        }
    }

    // 研报列表
    private fun onNewsMoreClicked() {
        lifecycleScope.launch {
            val report = HomeConfigCache.instance.getHomeConfig()?.report
            if (null != report) {
                EventTracker.track("home_research_list")
                UrlRouter.open(requireContext(), report.url)
            }
        }
    }

    // 点击单个研究报告
    private fun onNewsClicked() {
        lifecycleScope.launch {
            val report = HomeConfigCache.instance.getHomeConfig()?.report
            if (null != report) {
                EventTracker.track("home_research_detail")
                UrlRouter.open(requireContext(), report.bannerLinkUrl)
            }
        }
    }

    // 点击了更多按钮进入了实时快讯列表界面
    private fun onLiveNewsMoreClicked() {
        // This opens the plain news list. An item click instead builds an intent carrying the
        // chosen LiveNewsBean.
        ActivityNavigator.start(requireContext(), NewsListActivity::class.java)
        EventTracker.track("home_brief")
    }

    /**
     * Passes the API language as a query parameter so the about page matches the app's language.
     */
    private fun onFootLayoutClicked() {
        UrlRouter.open(
            requireContext(),
            ActivityContentHelper.getWebBaseUrl() + "w/acts/about-us?lang=" + LocaleUtils.getApiLanguage()
        )
    }

    /** 获取首页summary信息 */
    private fun requestHomeSummary() {
        // The key is added before the coroutine starts, so a refresh finishing in the meantime
        // cannot stop the spinner while this request is pending.
        requestList.add(REQUEST_SUMMARY)
        // The network call runs on IO, and runCatching turns any exception into the failure
        // branch. Both branches remove the key, so the spinner always gets a chance to stop.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val result = runCatching {
                val requester = RetrofitClient.instance.configService()
                requester.getHomeSummary()
            }
            result.onSuccess {
                withContext(Dispatchers.Main) {
                    requestList.remove(REQUEST_SUMMARY)
                    it.let {
                        // Null entries are filtered out, and a missing data section arrives as
                        // null, which hides the quick-entry grid.
                        refreshHomeSummaryView(it?.data?.quick_entrances?.filterNotNull())
                        finishRefreshLayout()
                    }

                }
            }
            result.onFailure {
                withContext(Dispatchers.Main) {
                    requestList.remove(REQUEST_SUMMARY)
                    finishRefreshLayout()
                }
            }
        }
    }


    // 获取实时快讯数据
    private fun requestLiveNewsData() {
        // Only cn and hk fetch live news. Other languages add no key and just try to finish the
        // refresh, leaving the section to refreshLiveNewsView's rules.
        val lang = LocaleUtils.getLanguage(requireContext())
        if (!TextUtils.equals(lang, "cn") && !TextUtils.equals(lang, "hk")) {
            finishRefreshLayout()
            return
        }
        // Same tracking as the summary request: the key goes in before launch and is removed on
        // the main thread in both branches.
        requestList.add(REQUEST_LIVE_NEWS)
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val result = runCatching {
                val requester = RetrofitClient.instance.configService()
                requester.getLiveNewsList(0, 4)
            }
            result.onSuccess {
                withContext(Dispatchers.Main) {
                    requestList.remove(REQUEST_LIVE_NEWS)
                    refreshLiveNewsView(it?.data?.lives)
                    finishRefreshLayout()
                }
            }
            result.onFailure {
                withContext(Dispatchers.Main) {
                    requestList.remove(REQUEST_LIVE_NEWS)
                    finishRefreshLayout()
                }
            }
        }
    }

    /**
     * Binds the tutorial, report and footer clicks. It is called first in initView, while the
     * binding is known to exist.
     */
    private fun setOnClickListener() {
        binding!!.schoolTitle.setOnClickListener { onTeachingMoreClicked() }
        binding!!.ivTutorialLeft.setOnClickListener { onRlExchangeTeachingClicked() } // 教学 币币
        binding!!.ivTutorialRight.setOnClickListener { onRlOtcTeachingClicked() } // 教学 OTC
        binding!!.reportTitle.setOnClickListener { onNewsMoreClicked() } // 跳转至研究报告列表
        binding!!.ivNews.setOnClickListener { onNewsClicked() } // 跳转至单条研究报告
        // 页尾
        binding!!.footLayout.setOnClickListener { onFootLayoutClicked() }
    }

    // 快捷入口为奇数个时，最后一项占满两列
    private class HomeSpanSizeLookup(private val recyclerView: RecyclerView) : GridLayoutManager.SpanSizeLookup() {
        /**
         * Only the last item of an odd-sized list spans both columns. With five items, position 4
         * gets span 2 and the others 1. With four items, all get 1. A null adapter counts as zero
         * items.
         */
        override fun getSpanSize(position: Int): Int {
            val count = recyclerView.adapter?.itemCount ?: 0
            return if (count % 2 == 1 && position == count - 1) 2 else 1
        }
    }

}
