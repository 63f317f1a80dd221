/*
 * Shows a list of gift-card trade ads filtered by crypto coin, fiat currency, buy/sell type,
 * payment method, amount and tag, all held in GiftCardViewModel. Filter changes come from dialogs,
 * activity-result launchers, a forwarded intent bundle and broadcasts. Each writes into the view
 * model and then starts requestAdList or refreshAdList. Both loaders take one response from the
 * view model's flow and pass it to refreshListData, which replaces or appends rows in whichever of
 * the two adapters the RecyclerView shows. A shared load counter makes only the newest load fill
 * the list, and empty results go to showEmptyView.
 */
package com.jalnevik.coincola.ui.ad

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.GiftAdFilterData
import com.jalnevik.coincola.bean.otc.GiftCardPageArguments
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.bean.otc.advertise.BaseAdvertisement
import com.jalnevik.coincola.bean.otc.advertise.CurrencyBean
import com.jalnevik.coincola.bean.otc.advertise.GiftCardAdvertisement
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.lib.widget.highlight.HighLight
import com.jalnevik.coincola.lib.widget.highlight.position.BottomPosition
import com.jalnevik.coincola.lib.widget.highlight.shape.RectShape
import com.jalnevik.coincola.model.datastore.PaymentDataStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.repository.otc.OtcMarketRepository
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.support.base.ViewPagerBindingFragmentKT
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer
import com.jalnevik.coincola.ui.account.trusted.TrustManageActivity
import com.jalnevik.coincola.ui.ad.adapter.AdListAdapter
import com.jalnevik.coincola.ui.ad.dialog.ChooseCryptoCurrencyDialog
import com.jalnevik.coincola.ui.ad.manage.AdPublishManageActivity
import com.jalnevik.coincola.ui.ad.publish.AdEditActivity
import com.jalnevik.coincola.ui.ad.publish.AdPublishContainerActivity
import com.jalnevik.coincola.ui.ad.viewmodel.AdContainerViewModel
import com.jalnevik.coincola.ui.ad.viewmodel.GiftCardViewModel
import com.jalnevik.coincola.ui.common.CurrencyChooseActivity
import com.jalnevik.coincola.ui.common.GiftPaymentSingleChooseActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.AdMenuUtils
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.GiftCardTagRepository
import com.jalnevik.coincola.view.dialog.KycGuideDialog
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.jalnevik.coincola.databinding.EmptyStateBinding
import com.jalnevik.coincola.databinding.FragmentGiftCardAdListBinding
import com.jalnevik.coincola.support.base.BaseListAdapter
import com.jalnevik.coincola.utils.NavigationHelper
import guide.GuideHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.inject.Inject
import session.UserSession

/**
 * Binding is read as nullable almost everywhere, so work that finishes after the view is gone does
 * nothing through the ?. calls. initView uses binding!! and so relies on the view existing while
 * it runs.
 */
class GiftCardAdListFragment :
    ViewPagerBindingFragmentKT<FragmentGiftCardAdListBinding>(),
    Injectable {

    /**
     * The guide overlay built by showGuideView. It is assigned before the layout listener is
     * added, which is what lets that listener read it with !!.
     */
    private var highLight: HighLight? = null

    @Inject
    lateinit var otcMarketRepository: OtcMarketRepository

    /**
     * Shared with the host activity: the general / gift-card tab and forwarded intent bundles come
     * through it and are watched in observeLiveData.
     */
    val adContainerViewModel by activityViewModels<AdContainerViewModel>()

    /**
     * Scoped to this fragment and created on first access. It holds every filter value; the
     * fragment reads them through adTypeData(), currencyData(), cryptoCurrencyData(),
     * currentPayment(), currentAmount() and currentTag().
     */
    val giftViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(GiftCardViewModel::class.java)
    }

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentGiftCardAdListBinding
        get() = Inflater::inflateBinding

    /**
     * Assigned at the start of initView. showEmptyView reads it without a check, so no load may
     * finish before initView has run; the first load is started later in initView.
     */
    private lateinit var emptyViewHolder: EmptyViewHolder
    // Counts the list's loads: only the last one started fills the list (an earlier answer can come later).
    private var adListLoads = 0


    /**
     * Login and sign-out only rebind the rows already shown (setDataChanged), with no new request.
     * The publish and list-refresh actions reload the list.
     */
    private val adBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "broadcast_login",
                "broadcast_sign_out" -> {
                    setDataChanged()
                }

                "broadcast_advertisement_publish",
                "broadcast_advertisement_list_refresh" -> {
                    // Reloads from offset 0 without clearing, so the rows stay on screen until the
                    // new page arrives. The limit is the current item count, so as many rows come
                    // back as were loaded: with 60 rows shown it requests offset 0, limit 60. It
                    // never asks for fewer than 20, and uses 20 when no adapter or binding exists.
                    val currentSize = maxOf(binding?.recyclerView?.adapter?.itemCount ?: 20, 20)
                    requestAdList(0, false, currentSize, false)
                }
            }
        }
    }

    /**
     * Resets the filters and then forces BTC, SELL, no tag and no amount, and puts the placeholder
     * text back on the payment label. Unlike clearFilters it starts no request; onVisibleChanged
     * calls it when the page is hidden for a tab other than index 2.
     */
    fun clearGiftCardFilters() {
        giftViewModel.resetFilters()
        giftViewModel.updateCryptoCurrency("BTC")
        giftViewModel.updateAdType("SELL")
        giftViewModel.updateTag(null)
        giftViewModel.updateAmount(null)
        binding?.filterBar?.tvPayment?.text = getString(R.string.ad_gift_payment_place)
        refreshFiltersIcon()
    }

    /**
     * Runs in this order: empty holder, adapters and tag names, list layout, click listeners,
     * initial buy/sell adapter, payment label, refresh listeners, observers, first load, then
     * broadcast registration. The receiver is registered last, so a broadcast cannot reach a
     * half-built view.
     */
    override fun initView(view: View?, savedInstanceState: Bundle?) {
        val emptyView = EmptyStateBinding.inflate(
            layoutInflater,
            binding!!.statefulLayout,
            false
        ).let { EmptyViewHolder(it) }
        emptyViewHolder = emptyView

        // Both adapters share one empty holder, so the button that showEmptyView sets up applies
        // to whichever adapter is shown.
        adBuyRecyclerAdapter.setEmptyViewHolder(emptyView)
        adSellRecyclerAdapter.setEmptyViewHolder(emptyView)
        // The rows name the ads' tags as the publish screen's tag list does.
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs on the view's lifecycle scope. A failure is swallowed, and the rows then carry
            // no tag names.
            runCatching { GiftCardTagRepository.getInstance().getGiftCardTags(requireContext()) }
                .onSuccess { tags -> listOf(adBuyRecyclerAdapter, adSellRecyclerAdapter).forEach { it.setTagNames(tags) } }
        }

        //List
        binding!!.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@GiftCardAdListFragment.context).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            setHasFixedSize(false)
        }

        //底部主区域的tab选择
        binding!!.rbGeneral.setOnClickListener {
            // Only tells the shared view model. The radio button itself is checked by the
            // paymentType observer in observeLiveData.
            adContainerViewModel.switchPaymentType("GENERAL")
        }
        binding!!.rbGiftCard.setOnClickListener {
            adContainerViewModel.switchPaymentType("GIFT_CARD")
        }

        binding!!.tvCurrency.setOnClickListener {
            // The chosen currency comes back through chooseCurrencyLauncher.
            chooseCurrencyLauncher.launch(
                CurrencyChooseActivity.createIntent(
                    requireContext(),
                    "OTC_GIFT_CARD",
                    "ad_filter"
                )
            )
        }

        // Menu positions: 0 opens publishing with the current type, crypto and currency; 1 opens
        // ad management; 2 opens the trusted list. Positions 1 and 2 first send a logged-out user
        // to the login screen; position 0 has no login check here.
        binding!!.ivMore.setOnClickListener { more ->
            AdMenuUtils.showMoreMenu(requireContext(), more) { _, position ->
                when (position) {
                    0 -> {
                        NavigationHelper.navigate(
                            viewLifecycleOwner.lifecycleScope,
                            requireActivity() as BaseActivity,
                            parentFragmentManager,
                            AdPublishContainerActivity.createIntent(
                                requireContext(),
                                "GIFT_CARD",
                                giftViewModel.adTypeData().value,
                                giftViewModel.cryptoCurrencyData().value,
                                giftViewModel.currencyData().value
                            )
                        )
                        EventTracker.track("giftcardlist_ad_publish")
                    }

                    1 -> {
                        if (!UserSession.getInstance().isLoggedIn()) {
                            ActivityNavigator.start(
                                requireContext(),
                                LoginRegisterContainer.createIntent(
                                    requireContext(),
                                    "LOGIN",
                                    null,
                                    null
                                )
                            )
                        } else {
                            ActivityNavigator.start(
                                requireContext(),
                                AdPublishManageActivity.newIntent(requireContext(), "GIFT_CARD", null)
                            )
                        }
                    }

                    2 -> {
                        if (!UserSession.getInstance().isLoggedIn()) {
                            ActivityNavigator.start(
                                requireContext(),
                                LoginRegisterContainer.createIntent(
                                    requireContext(),
                                    "LOGIN",
                                    null,
                                    null
                                )
                            )
                        } else {
                            ActivityNavigator.start(requireContext(), TrustManageActivity::class.java)
                        }
                    }
                }
            }
        }

        binding!!.statefulLayout.setClickListener {
            // Tapping the stateful layout retries page 0 with the loading dialog.
            requestAdList(0, true)
        }

        // A view-model ad type of "BUY" maps to rb_sell and adSellRecyclerAdapter. Any other
        // value, null included, maps to rb_buy and adBuyRecyclerAdapter.
        if (giftViewModel.adTypeData().value == "BUY") {
            binding!!.rgBuySell.check(R.id.rb_sell)
            binding!!.recyclerView.adapter = adSellRecyclerAdapter
        } else {
            binding!!.rgBuySell.check(R.id.rb_buy)
            binding!!.recyclerView.adapter = adBuyRecyclerAdapter
        }


        // The listener is attached after the initial check above, so that check does not start a
        // load. A user switch updates the ad type, swaps the adapter, and then reloads page 0. The
        // reload clears the adapter that has just been attached, and finishRefreshLayout ends any
        // pull gesture still running.
        binding!!.rgBuySell.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == binding!!.rbSell.id) {
                giftViewModel.updateAdType("BUY")
                binding!!.recyclerView.adapter = adSellRecyclerAdapter
            } else {
                giftViewModel.updateAdType("SELL")
                binding!!.recyclerView.adapter = adBuyRecyclerAdapter
            }

            requestAdList(0, true)

            finishRefreshLayout()
            trackAdFilter()
        }
        // Fills the payment label from the current value straight away, before the payment
        // collector in observeLiveData delivers.
        setGiftCardPaymentFilters(giftViewModel.currentPayment())

        binding!!.filterBar.apply {
            tvCryptoCurrency.setOnClickListener { showGiftCardCryptoCurrencyDialog() }

            llFilters.setOnClickListener {
                // The filter screen gets the current fiat currency plus the amount and tag. Its
                // answer comes back through giftFiltersLauncher.
                giftFiltersLauncher.launch(
                    AdGiftCardFiltersActivity.createIntent(
                        requireContext(),
                        giftViewModel.currencyData().value.orEmpty(),
                        GiftAdFilterData(
                            giftViewModel.currentAmount(),
                            giftViewModel.currentTag()
                        )
                    )
                )
            }


            tvPayment.setOnClickListener {
                // Opens the payment picker with the current payment code preselected, or null when
                // none is chosen.
                giftPaymentLauncher.launch(
                    GiftPaymentSingleChooseActivity.createIntent(
                        requireContext(),
                        giftViewModel.currentPayment()?.code,
                        "ad_filter"
                    )
                )
            }
        }


        //Refresh
        binding!!.root.setOnRefreshListener {
            // A pull reloads from offset 0. Load-more asks for the next 20 after the rows already
            // shown: with 40 rows it requests offset 40, limit 20.
            refreshAdList()
        }
        binding!!.root.setOnLoadMoreListener {
            refreshAdList(false)
        }

        observeLiveData()

        //第一次进入刷新数据
        requestAdList(0, true)

        // Paired with the unregister in onDestroyView, so the receiver is active only while this
        // view exists.
        BroadcastUtils.register(
            requireContext(),
            adBroadcastReceiver,
            "broadcast_advertisement_publish",
            "broadcast_login",
            "broadcast_sign_out",
            "broadcast_advertisement_list_refresh"
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        BroadcastUtils.unregister(requireContext(), adBroadcastReceiver)
    }

    /**
     * On show, the filter icon, guide and login-dependent ad visibility are refreshed. On hide,
     * the filters are reset only when the host's selected tab is not index 2. The cast means the
     * host must be a MainActivity.
     */
    override fun onVisibleChanged(visible: Boolean) {
        super.onVisibleChanged(visible)
        if (visible) {
            refreshFiltersIcon()

            showGuideView()

            adBuyRecyclerAdapter.setAdsVisible(UserSession.getInstance().isLoggedIn())
            adSellRecyclerAdapter.setAdsVisible(UserSession.getInstance().isLoggedIn())
        } else {
            if ((requireActivity() as MainActivity).getSelectedTabIndex() != 2) {
                clearGiftCardFilters()
            }
        }
    }

    /**
     * 消息监听
     */
    private fun observeLiveData() {
        // Keeps the general / gift-card radio group in step with the shared payment type.
        adContainerViewModel.paymentType.observe(viewLifecycleOwner) {
            if (it == "GIFT_CARD") {
                binding?.rgPaymentType?.check(R.id.rb_gift_card)
            } else {
                binding?.rgPaymentType?.check(R.id.rb_general)
            }
        }
        // Each bundle posted to the shared view model is applied as filters by handleNewIntent.
        adContainerViewModel.intentBundle.observe(viewLifecycleOwner) {
            handleNewIntent(it)
        }
        // Keeps the buy / sell buttons on the trade type a forwarded intent sets.
        viewLifecycleOwner.lifecycleScope.launch {
            GiftFlowRepeatLauncher(this@GiftCardAdListFragment, Lifecycle.State.STARTED, this@GiftCardAdListFragment).launch()
        }


        // The amount, tag and payment collectors run while the view lifecycle is at least CREATED.
        // collectLatest drops a handler still running when a newer value arrives. Amount and tag
        // only restyle the filter button; payment rewrites its own label.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                giftViewModel.amount.collectLatest {
                    refreshFiltersIcon()
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                giftViewModel.tag.collectLatest {
                    refreshFiltersIcon()
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                giftViewModel.payment.collectLatest {
                    setGiftCardPaymentFilters(it)
                }
            }
        }

    }

    private fun refreshFiltersIcon() {
        // Only tag and amount light up the filter button; payment has its own label. For example,
        // tag "" with amount null gives the plain icon.
        val empty = giftViewModel.currentTag().isNullOrEmpty() && giftViewModel.currentAmount().isNullOrEmpty()
        if (empty) {
            binding?.filterBar?.ivFilters?.setImageResource(R.drawable.icon_ad_filters)
            binding?.filterBar?.tvFilters?.setTextColor(ContextCompat.getColor(requireContext(), R.color.dark_new))
        } else {
            binding?.filterBar?.ivFilters?.setImageResource(R.drawable.icon_ad_filters_selected)
            binding?.filterBar?.tvFilters?.setTextColor(ContextCompat.getColor(requireContext(), R.color.blue_primary))
        }
    }

    private fun hasFilters(): Boolean {
        // Unlike refreshFiltersIcon this also counts a chosen payment, and an empty tag string
        // counts as no tag. A payment set with no tag or amount gives true, so the empty view
        // offers to clear filters.
        return !(giftViewModel.currentTag() == null || giftViewModel.currentTag()?.isEmpty() == true) || !(giftViewModel.currentAmount().isNullOrEmpty()) || !(giftViewModel.currentPayment() == null)
    }


    //-------------------------------------信息请求--------------------------------------


    private val adBuyRecyclerAdapter = AdListAdapter("GIFT_CARD", "SELL").apply {
        // These listeners are closures that reach childFragmentManager and goAdDetailActivity only
        // when clicked, after the fragment is attached. This adapter lists "SELL" ads and passes
        // "SELL" to goAdDetailActivity, which opens the detail screen as "BUY".
        setActionClickListener {
            KycGuideDialog().show(childFragmentManager, "KycGuideDialog")
        }

        setItemClickListener { _, position ->
            getItem(position)?.let { goAdDetailActivity(it, "SELL") }
        }
    }
    /**
     * Mirror of the adapter above: it lists "BUY" ads and its rows open the detail screen as
     * "SELL".
     */
    private val adSellRecyclerAdapter = AdListAdapter("GIFT_CARD", "BUY").apply {
        setActionClickListener {
            KycGuideDialog().show(childFragmentManager, "KycGuideDialog")
        }

        setItemClickListener { _, position ->
            getItem(position)?.let { goAdDetailActivity(it, "BUY") }
        }
    }

    /**
     * Clears the shown adapter only when loading page 0 with needClear; the broadcast path passes
     * false so old rows stay until the answer lands. The view-model flow is created before the
     * coroutine starts, and only its first element is used.
     */
    fun requestAdList(offset: Int = 0, showLoading: Boolean = false, limit: Int = 20, needClear: Boolean = true) {
        if (offset == 0 && needClear) {
            (binding?.recyclerView?.adapter as? AdListAdapter)?.clear()
        }

        val dataFlow: Flow<BaseResponse<List<GiftCardAdvertisement>>> =
            giftViewModel.loadGiftCardAds(offset, limit)
        val load = ++adListLoads
        // Launched on the fragment's own lifecycleScope rather than the view's. The block runs
        // while the fragment is at least CREATED and is cancelled when it is destroyed.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                flow<BaseResponse<List<GiftCardAdvertisement>>> {
                    emit(dataFlow.first())
                }.onStart {
                    if (showLoading) {
                        showLoadingDialog()
                    }
                }.catch {
                    dismissLoadingDialog()
                    show(it.message)
                    finishRefreshLayout(false)
                    showEmptyView()
                    Logger.w("cc-otc", it.stackTraceToString())
                }.onEach {
                    // The dialog and refresh gesture are finished for every answer, even a stale
                    // one. The list is touched only when this load is still the newest. For
                    // example, if a filter change starts load 6 while load 5 is pending, load 5's
                    // late answer stops at this check.
                    dismissLoadingDialog()
                    finishRefreshLayout(true)
                    if (load != adListLoads) return@onEach
                    // A successful answer with null data counts as an empty list.
                    if (it.success) {
                        refreshListData(it.data ?: emptyList(), offset)
                    } else {
                        // A failed first page shows the empty state without a message. A failed
                        // later page keeps the rows already shown and only shows the message.
                        if (offset == 0) {
                            showEmptyView()
                        } else {
                            show(it.message)
                        }
                    }
                }.collect()
            }
        }
    }

    /**
     * The root is the pull-to-refresh layout. Only the gesture that is running is ended, with
     * success or failure; when it is idle nothing happens.
     */
    fun finishRefreshLayout(success: Boolean = true) {
        if (binding?.root?.state == RefreshState.Refreshing) {
            binding?.root?.finishRefresh(success)
        } else if (binding?.root?.state == RefreshState.Loading) {
            binding?.root?.finishLoadMore(success)
        }
    }

    /**
     * Serves pull-to-refresh, load-more and forwarded intents. It never clears first and never
     * shows the loading dialog. With 35 rows, load-more requests offset 35, limit 20, and the
     * answer is appended because the offset is not 0.
     */
    private fun refreshAdList(isRefresh: Boolean = true) {
        val currentSizeUnKnow = if (isRefresh) 0 else binding?.recyclerView?.adapter?.itemCount ?: 0
        val currentSize = currentSizeUnKnow
        val dataFlow = giftViewModel.loadGiftCardAds(currentSize, 20)
        val load = ++adListLoads
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                flow<BaseResponse<List<GiftCardAdvertisement>>> {
                    emit(dataFlow.first())
                }.catch {
                    show(it.message)
                    finishRefreshLayout(false)
                    showEmptyView()
                    Logger.w("cc-otc", it.stackTraceToString())
                }.onEach {
                    finishRefreshLayout(true)
                    if (load != adListLoads) return@onEach
                    if (it.success) {
                        refreshListData(it.data ?: emptyList(), currentSize)
                    } else {
                        // Unlike requestAdList, a failed answer shows both the empty state and the
                        // message, whatever the offset.
                        showEmptyView()
                        show(it.message)
                    }
                }.collect()
            }
        }
    }


    /**
     * Writes into whichever adapter the list shows when the answer arrives. A buy/sell switch
     * starts a new load, so an answer from before the switch is stale and dropped before it gets
     * here. Offset 0 replaces the rows, any other offset appends, and emptiness is checked after
     * the change.
     */
    fun refreshListData(list: List<GiftCardAdvertisement>, offset: Int) {
        binding?.recyclerView?.adapter ?: return
        val adapter = binding?.recyclerView?.adapter as? AdListAdapter
        if (offset == 0) {
            adapter?.setData(list)
        } else {
            adapter?.addData(list)
        }
        if (adapter?.isEmpty() == true) {
            showEmptyView()
        } else {
            binding?.statefulLayout?.showContent()
        }
    }


    /**
     * The layout is switched to content because the empty state is the holder the adapters were
     * given in initView. With filters set, the button clears them. With no filters on USD/BTC
     * there is no button. Otherwise the button switches to USD/BTC and reloads: on EUR and ETH, a
     * tap sets USD and BTC and requests page 0.
     */
    private fun showEmptyView() {
        binding?.statefulLayout?.showContent()
        if (hasFilters()) {
            emptyViewHolder.binding.btnAction.visibility = View.VISIBLE
            emptyViewHolder.binding.btnAction.text = getString(R.string.ad_list_empty_clear_filters)
            emptyViewHolder.binding.btnAction.setOnClickListener {

                // Calls clearFilters, which also reloads the list.
                clearFilters()
            }
        } else if (giftViewModel.currencyData().value == "USD" && giftViewModel.cryptoCurrencyData().value == "BTC") {
            emptyViewHolder.binding.btnAction.visibility = View.GONE
        } else {
            emptyViewHolder.binding.btnAction.visibility = View.VISIBLE

            emptyViewHolder.binding.btnAction.text = getString(R.string.ad_list_empty_hot_markets)
            emptyViewHolder.binding.btnAction.setOnClickListener {
                giftViewModel.updateCurrency("USD")
                giftViewModel.updateCryptoCurrency("BTC")
                requestAdList(0, true)
            }
        }
    }

    /**
     * Inner so it can reach the fragment's view models, lifecycle scope and managers. The publish
     * button opens publishing with the current ad type, crypto and currency.
     */
    inner class EmptyViewHolder(binding: EmptyStateBinding) :
        BaseListAdapter.BaseViewHolder<Unit, EmptyStateBinding>(binding) {
        override fun bind(data: Unit, position: Int) {
            binding.btnPublish.setOnClickListener {
                NavigationHelper.navigate(
                    viewLifecycleOwner.lifecycleScope,
                    requireActivity() as BaseActivity,
                    parentFragmentManager,
                    AdPublishContainerActivity.createIntent(
                        requireContext(),
                        "GIFT_CARD",
                        giftViewModel.adTypeData().value,
                        giftViewModel.cryptoCurrencyData().value,
                        giftViewModel.currencyData().value
                    )
                )
                EventTracker.track("otc_coldstart")
            }
        }
    }


    //选择广告监听,查看广告详情
    private fun goAdDetailActivity(advertisement: BaseAdvertisement, advertisementType: String) {
        if (UserSession.getInstance().isLoggedIn() && UserSession.getInstance()
                .getUserId() == advertisement.advertiser?.id
        ) {

            viewLifecycleOwner.lifecycleScope.launch {
                showLoadingDialog()
                // The request runs on the view's lifecycle scope, with the loading dialog shown
                // until success or failure.
                val resultAdInfo = RetrofitClient.instance.request {
                    getAdvertisement(advertisement.id)
                }
                resultAdInfo?.onSuccess {
                    dismissLoadingDialog()
                    ActivityNavigator.start(
                        requireContext(),
                        AdEditActivity.newIntent(
                            requireContext(),
                            it.advertisement,
                            "ad_list"
                        )
                    )
                }?.onFailure { ex ->
                    dismissLoadingDialog()
                    show(ex.message)
                    Logger.w("cc-otc", ex.stackTraceToString())
                }
            }
        } else {
            ActivityNavigator.start(
                requireContext(),
                AdDetailActivity.createIntent(
                    requireContext(),
                    advertisement,
                    if (advertisementType == "SELL") "BUY" else "SELL"
                )
            )
        }
    }


    //-------------------------------------筛选逻辑-----------------------------------------

    private fun clearFilters() {
        // Keeps whatever resetFilters leaves, restores the payment placeholder and the icon, and
        // reloads page 0 with the dialog.
        giftViewModel.resetFilters()

        binding?.filterBar?.tvPayment?.text = getString(R.string.ad_gift_payment_place)
        refreshFiltersIcon()
        requestAdList(0, true)
    }

    /**
     * Registered when the fragment is constructed, before it is created. Only RESULT_OK with a
     * "Currency" extra changes the currency and reloads.
     */
    private val chooseCurrencyLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val currencyBean =
                    result.data?.getParcelableExtra<CurrencyBean>("Currency")
                if (currencyBean != null) {
                    giftViewModel.updateCurrency(currencyBean.code)
                    requestAdList(0, true)
                    trackAdFilter()
                }
            }
        }

    /**
     * If "result_payment" is missing, null is passed, which clears the payment filter and shows
     * the placeholder label.
     */
    private val giftPaymentLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                if (data != null) {
                    val payment =
                        data.getParcelableExtra<PaymentProvider>("result_payment")
                    giftViewModel.updatePayment(payment)
                    setGiftCardPaymentFilters(payment)
                    requestAdList(0, true)
                    trackAdFilter()
                }
            }
        }

    /**
     * If "Filters" is missing, both amount and tag are set to null, which clears them.
     */
    private val giftFiltersLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = result.data
                if (intent != null) {
                    val data =
                        intent.getParcelableExtra<GiftAdFilterData>("Filters")
                    giftViewModel.updateAmount(data?.amount)
                    giftViewModel.updateTag(data?.tag)
                    requestAdList(0, true)
                    trackAdFilter()
                }
            }
        }

    /**
     * Reads the crypto list on the IO dispatcher and uses an empty list when it is null. A
     * selection closes the dialog, updates the coin, reloads page 0 and logs the filter.
     */
    private fun showGiftCardCryptoCurrencyDialog() {
        viewLifecycleOwner.lifecycleScope.launch {
            val cryptoCurrencyList = withContext(Dispatchers.IO) {
                PaymentDataStore.getCryptoCurrencies()
            }
            val dialog =
                ChooseCryptoCurrencyDialog.newInstance(cryptoCurrencyList ?: ArrayList())
            dialog.onItemSelectedListener = {
                dialog.dismiss()
                giftViewModel.updateCryptoCurrency(it)
                requestAdList(0, true)
                trackAdFilter()
            }
            dialog.show(parentFragmentManager, "ChooseCryptoCurrencyDialog")
        }
    }

    /**
     * Rebinds every row of both adapters, shown or not, so rows that depend on login state redraw
     * without a reload.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun setDataChanged() {
        adBuyRecyclerAdapter.notifyDataSetChanged()
        adSellRecyclerAdapter.notifyDataSetChanged()
    }

    /**
     * The label prefers the abbreviated name, then the name, then the code, so a provider with no
     * names shows its code. With a provider the text is dark; without one it shows the placeholder
     * in grey.
     */
    private fun setGiftCardPaymentFilters(paymentProvider: PaymentProvider?) {
        if (paymentProvider != null) {
            binding?.filterBar?.tvPayment?.text =
                paymentProvider.abbreviated_name ?: paymentProvider.name
                        ?: paymentProvider.code
            binding?.filterBar?.tvPayment?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.dark_new
                )
            )
        } else {
            binding?.filterBar?.tvPayment?.text = getString(R.string.ad_gift_payment_place)
            binding?.filterBar?.tvPayment?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.grey_26
                )
            )
        }
    }


    //-------------------------------------统计-----------------------------------------

    private fun trackAdFilter() {
        val currency = giftViewModel.currencyData().value
        val cryptoCurrency = giftViewModel.cryptoCurrencyData().value
        val adType = giftViewModel.adTypeData().value
        val payment = giftViewModel.currentPayment()?.code ?: "all_gift_cards"
        val amount = giftViewModel.currentAmount()
        val tag = giftViewModel.currentTag()
        EventTracker.trackFilterEvent(
            "gift_card",
            currency,
            cryptoCurrency,
            adType,
            null,
            payment,
            amount,
            null,
            null,
            tag ?: "all_labels"
        )
    }


    private fun handleNewIntent(data: Bundle) {
        // Acts only when "ad_payment_type" is GIFT_CARD; a missing key counts as GENERAL.
        if (data.getString(
                "ad_payment_type",
                "GENERAL"
            ) == "GIFT_CARD"
        ) {
            val giftCardPageArguments =
                data.getParcelable<GiftCardPageArguments>("gift_card_args")
            giftCardPageArguments?.amount?.let { giftViewModel.updateAmount(it) }
            // The tag is always written, so a bundle without one clears the previous tag. The
            // other fields change only when present.
            giftViewModel.updateTag(giftCardPageArguments?.tag)
            giftCardPageArguments?.currency?.let { giftViewModel.updateCurrency(it) }
            giftCardPageArguments?.crypto_currency?.let { giftViewModel.updateCryptoCurrency(it) }
            giftCardPageArguments?.adType?.let { giftViewModel.updateAdType(it) }
            giftCardPageArguments?.payment?.let {
                // Builds a provider that knows only its code, so the label shows what the fallback
                // in setGiftCardPaymentFilters yields until requestPayment finds the full
                // provider.
                val payment = PaymentProvider(it, null, channel = "GIFT_CARD")
                giftViewModel.updatePayment(payment)
                setGiftCardPaymentFilters(payment)
                requestPayment(it)
            }
            refreshFiltersIcon()
            // Reloads page 0 without the dialog and without clearing first.
            refreshAdList(true)
        }
    }

    /**
     * Looks up the payment code in the stored providers for the app's language first. Only on a
     * miss does it ask the network. A miss there, an unsuccessful answer or a thrown error leaves
     * the label as the code-only provider set it.
     */
    private fun requestPayment(code: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val language = LocaleUtils.getLanguage(ColaApplication.getApplication())
            val sceneType = "OTC_GIFT_CARD"
            val providers = PaymentDataStore.getPaymentProviders(sceneType, language)
            val find = providers.find { it.code == code }
            if (find != null) {
                setGiftCardPaymentFilters(find)
            } else {
                runCatching {
                    RetrofitClient.instance.advertiseApi.getPaymentType(sceneType)!!
                }.onSuccess { response ->
                    if (response.success) {
                        response.data?.payment_providers?.find { it.code == code }?.let {
                            setGiftCardPaymentFilters(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the publish guide once, anchored on the more button. It waits for ivMore's next layout
     * pass so the anchor's position is known. Each call made while the guide is still unshown
     * builds a new HighLight and adds a new listener.
     */
    private fun showGuideView() {
        if (GuideHelper.isShown(GuideHelper.GuideType.PUBLISH)) {
            return
        }
        highLight = HighLight(requireContext()).intercept(true)
        binding?.ivMore?.addOnLayoutChangeListener(object :
            View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // The listener removes itself first and skips a guide another listener already
                // showed, so the highlight is added and shown only once.
                binding?.ivMore?.removeOnLayoutChangeListener(this)
                if (GuideHelper.isShown(GuideHelper.GuideType.PUBLISH)) return
                highLight!!.addHighLight(
                    binding?.ivMore,
                    R.layout.guide_ad_container_more,
                    BottomPosition(0f),
                    RectShape()
                )
                highLight!!.show()
                GuideHelper.markShown(GuideHelper.GuideType.PUBLISH)
            }
        })
    }
}
