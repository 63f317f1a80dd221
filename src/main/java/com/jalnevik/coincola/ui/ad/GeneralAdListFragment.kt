/*
 * Shows a paged list of general-payment ads. The list can be filtered by trade side, crypto, fiat,
 * country, payment provider and an amount or quantity, and supports pull-to-refresh and load-more.
 * Filter inputs are written into GeneralAdViewModel. requestAdList and refreshAdList then call
 * loadAdList with an offset and limit, and pass each page to refreshListData. refreshListData
 * fills whichever of the two AdListAdapter instances the RecyclerView currently holds, and shows
 * an empty state when needed. The activity-scoped AdContainerViewModel carries the payment type,
 * the selected wallet asset, forwarded intent bundles and login events. A broadcast receiver is
 * registered in initView and unregistered in onDestroyView.
 */
package com.jalnevik.coincola.ui.ad

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.AdFilterData
import com.jalnevik.coincola.bean.otc.advertise.BaseAdvertisement
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.bean.otc.advertise.CurrencyBean
import com.jalnevik.coincola.bean.otc.advertise.GeneralAdvertisement
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.lib.widget.highlight.HighLight
import com.jalnevik.coincola.lib.widget.highlight.position.OffsetPosition
import com.jalnevik.coincola.lib.widget.highlight.shape.RoundRectShape
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.wallet.AssetDataStore
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.support.base.BaseListAdapter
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
import com.jalnevik.coincola.ui.ad.viewmodel.GeneralAdViewModel
import com.jalnevik.coincola.ui.common.CurrencyChooseActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.CryptoUtils
import com.jalnevik.coincola.utils.NavigationHelper
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.utils.AdMenuUtils
import com.jalnevik.coincola.view.dialog.KycGuideDialog
import com.jalnevik.coincola.view.doAfterTextChangeFlow
import com.jalnevik.coincola.view.ViewUtils
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.jalnevik.coincola.databinding.EmptyStateBinding
import com.jalnevik.coincola.databinding.GeneralAdListBinding
import guide.GuideHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import session.UserSession
import java.math.BigDecimal
import javax.inject.Inject

class GeneralAdListFragment : ViewPagerBindingFragmentKT<GeneralAdListBinding>(), Injectable {

    /**
     * Injected wallet source, used only by fetchAsset to find the account whose crypto matches the
     * current filter.
     */
    @Inject
    lateinit var assetDataStore: AssetDataStore

    /**
     * Scoped to the host activity, so payment type, selected asset and forwarded bundles are
     * shared with whatever else in that activity uses this view model.
     */
    private val adContainerViewModel: AdContainerViewModel by activityViewModels()
    /**
     * Fragment-scoped holder of every filter value and of the paged loadAdList flows.
     */
    val generalViewModel: GeneralAdViewModel by viewModels()

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> GeneralAdListBinding
        get() = BindingInflater

    /**
     * Bound to the list while the view model's trade type is "SELL", which is when the buy radio
     * button is checked. Its items open details through goAdDetailActivity with "SELL", and that
     * method flips the value to "BUY".
     */
    private val adBuyRecyclerAdapter: AdListAdapter =
        AdListAdapter("GENERAL", "SELL").apply {
            setItemClickListener { _, p ->
                val ad = getItem(p) ?: return@setItemClickListener
                goAdDetailActivity(ad, "SELL")
            }
            // The item action button opens the KYC guide dialog in the child fragment manager;
            // both adapters do the same.
            setActionClickListener {
                KycGuideDialog().show(childFragmentManager, "KycGuideDialog")
            }
        }

    /**
     * Counterpart used while the trade type is "BUY" (sell radio button). Its items pass "BUY",
     * which goAdDetailActivity turns into "SELL" for the detail screen.
     */
    private val adSellRecyclerAdapter: AdListAdapter =
        AdListAdapter("GENERAL", "BUY").apply {
            setItemClickListener { _, p ->
                val ad = getItem(p) ?: return@setItemClickListener
                goAdDetailActivity(ad, "BUY")
            }
            setActionClickListener {
                KycGuideDialog().show(childFragmentManager, "KycGuideDialog")
            }
        }

    /**
     * Replaced on each showGuideView call that gets past the shown check; the layout listener
     * reads whichever instance is current when it fires.
     */
    private var highLight: HighLight? = null
    /**
     * Set in initView before either adapter is used. One holder is shared by both adapters, so
     * showEmptyView configures the same view whichever list is shown.
     */
    private lateinit var emptyViewHolder: EmptyViewHolder

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        // Inflated against statefulLayout for layout params but not attached, because the adapters
        // own where it is placed. binding must be non-null for the whole of initView.
        emptyViewHolder = EmptyViewHolder(EmptyStateBinding.inflate(layoutInflater, binding!!.statefulLayout, false))
        // init recycler view
        adBuyRecyclerAdapter.setEmptyViewHolder(emptyViewHolder)
        adSellRecyclerAdapter.setEmptyViewHolder(emptyViewHolder)
        // Vertical linear list; item heights vary, so fixed size is turned off below.
        binding!!.rvAdList.layoutManager = LinearLayoutManager(context).apply {
            orientation = RecyclerView.VERTICAL
        }
        binding!!.rvAdList.setHasFixedSize(false)

        // event
        binding!!.tvPaymentTypeGeneral.setOnClickListener {
            // The click only changes the shared payment type; the radio button itself is checked
            // by the paymentType observer in observeLiveData.
            adContainerViewModel.switchPaymentType("GENERAL")
        }
        binding!!.tvPaymentTypeGiftCard.setOnClickListener {
            adContainerViewModel.switchPaymentType("GIFT_CARD")
        }
        binding!!.fiatSelector.setOnClickListener {
            // The chosen fiat currency comes back through chooseCurrencyLauncher, which sets it
            // and reloads page zero.
            chooseCurrencyLauncher.launch(
                CurrencyChooseActivity.createIntent(
                    requireContext(),
                    "OTC_GENERAL",
                    "ad_filter"
                )
            )
        }
        binding!!.btnPublishAd.setOnClickListener {
            // Menu index 0 publishes an ad pre-filled with the current trade type, crypto and
            // fiat. Index 1 opens the user's own ad management. Index 2 opens TrustManageActivity.
            AdMenuUtils.showMoreMenu(requireContext(), it) { _, index ->
                when (index) {
                    0 -> {
                        NavigationHelper.navigate(viewLifecycleOwner.lifecycleScope,
                            requireActivity() as BaseActivity,
                            parentFragmentManager,
                            AdPublishContainerActivity.createIntent(
                                requireContext(),
                                "GENERAL",
                                generalViewModel.tradeType.value,
                                generalViewModel.cryptoCurrency.value,
                                generalViewModel.fiatCurrency.value
                            )
                        )
                        // Tracked right after navigate is called, whatever NavigationHelper then
                        // does.
                        EventTracker.trackEvent("otclist_ad_publish")
                    }

                    1 -> {
                        // Items 1 and 2 need a session; without one, the login screen opens
                        // instead.
                        if (!UserSession.getInstance().isLoggedIn()) {
                            ActivityNavigator.start(
                                requireContext(),
                                LoginRegisterContainer.createIntent(requireContext(), "LOGIN", null, null)
                            )
                        } else {
                            ActivityNavigator.start(
                                requireContext(),
                                AdPublishManageActivity.newIntent(requireContext(), "GENERAL", null)
                            )
                        }
                    }

                    2 -> {
                        if (!UserSession.getInstance().isLoggedIn()) {
                            ActivityNavigator.start(
                                requireContext(),
                                LoginRegisterContainer.createIntent(requireContext(), "LOGIN", null, null)
                            )
                        } else {
                            ActivityNavigator.start(requireContext(), TrustManageActivity::class.java)
                        }
                    }
                }
            }
        }
        binding!!.statefulLayout.setClickListener {
            // Tapping the stateful layout reloads the first page and clears the list, with the
            // loading dialog shown.
            requestAdList(0, true)
        }
        // filters
        if (generalViewModel.tradeType.value == "BUY") {
            // Restores the UI from the view model's trade type. A value of "BUY" maps to the sell
            // radio button, the sell adapter and the quantity field, and the All button appears
            // only with a session. These check calls run before the change listener is attached,
            // so they start no request; the single initial load is the one further down.
            binding!!.tradeTypeGroup.check(R.id.rb_sell)
            binding!!.rvAdList.adapter = adSellRecyclerAdapter
            binding!!.laGeneralFilters.laQuantity.visibility = View.VISIBLE
            binding!!.laGeneralFilters.etAmount.visibility = View.GONE
            if (UserSession.getInstance().isLoggedIn()) {
                binding!!.laGeneralFilters.laAll.visibility = View.VISIBLE
            } else {
                binding!!.laGeneralFilters.laAll.visibility = View.GONE
            }
            generalViewModel.setTradeType("BUY")
            generalViewModel.setAmount(null)
            // The text goes through Float and back, so a blank or non-numeric field gives null,
            // and "1.50" becomes "1.5".
            generalViewModel.setQuantity(
                binding!!.laGeneralFilters.etQuantity.text.toString().toFloatOrNull()?.toString()
            )
        } else {
            // Any trade type other than "BUY" lands here: buy radio button, buy adapter, and the
            // amount field instead of the quantity field.
            binding!!.tradeTypeGroup.check(R.id.rb_buy)
            binding!!.rvAdList.adapter = adBuyRecyclerAdapter
            binding!!.laGeneralFilters.laQuantity.visibility = View.GONE
            binding!!.laGeneralFilters.etAmount.visibility = View.VISIBLE
            binding!!.rvAdList.adapter = adBuyRecyclerAdapter
            generalViewModel.setTradeType("SELL")
            generalViewModel.setQuantity(null)
            generalViewModel.setAmount(
                binding!!.laGeneralFilters.etAmount.text.toString().toFloatOrNull()?.toString()
            )
        }
        // Fires only for checks made after setup. Each side change writes the matching side's
        // filter and clears the other side's filter in the view model, then reloads page zero.
        binding!!.tradeTypeGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == binding!!.rbSell.id) {
                binding!!.laGeneralFilters.laQuantity.visibility = View.VISIBLE
                binding!!.laGeneralFilters.etAmount.visibility = View.GONE
                binding!!.rvAdList.adapter = adSellRecyclerAdapter
                if (UserSession.getInstance().isLoggedIn()) {
                    binding!!.laGeneralFilters.laAll.visibility = View.VISIBLE
                    // Passes false so the quantity already typed is kept while the balance hint is
                    // refreshed.
                    fetchAsset(false)
                } else {
                    binding!!.laGeneralFilters.laAll.visibility = View.GONE
                }
                generalViewModel.setTradeType("BUY")
                generalViewModel.setAmount(null)
                generalViewModel.setQuantity(
                    binding!!.laGeneralFilters.etQuantity.text.toString().toFloatOrNull()?.toString()
                )
            } else {
                binding!!.laGeneralFilters.laQuantity.visibility = View.GONE
                binding!!.laGeneralFilters.etAmount.visibility = View.VISIBLE
                binding!!.rvAdList.adapter = adBuyRecyclerAdapter
                generalViewModel.setTradeType("SELL")
                generalViewModel.setQuantity(null)
                generalViewModel.setAmount(
                    binding!!.laGeneralFilters.etAmount.text.toString().toFloatOrNull()?.toString()
                )
            }
            // Focus is dropped so the hidden field does not keep the keyboard.
            binding!!.laGeneralFilters.etAmount.clearFocus()
            binding!!.laGeneralFilters.etQuantity.clearFocus()
            requestAdList(0, true)
            // Ends any refresh or load-more animation that was running when the side changed.
            finishRefreshLayout()
            // Null means the All button was not the trigger.
            trackAdFilter(null)
        }
        binding!!.laGeneralFilters.run {
            root.visibility = View.VISIBLE
            // Amount input is limited by NumberValueFilter to scale 2.
            etAmount.filters = arrayOf(NumberValueFilter(false, true).setScale(2))
            etAmount.hint = getString(R.string.ad_filters_amount_hint)
            etQuantity.hint =
                getString(R.string.ad_filters_quantity_hint, "--", generalViewModel.cryptoCurrency.value)
            // Fills the quantity with the full available balance of the selected asset and
            // reloads. For example, an available balance of "0.25" sets the quantity to "0.25". A
            // zero or unparsable balance shows a toast. Nothing happens when there is no session
            // or no selected asset.
            tvApply.setOnClickListener {
                etQuantity.clearFocus()
                if (UserSession.getInstance().isLoggedIn()) {
                    adContainerViewModel.selectedAsset.value?.available?.let { available ->
                        val quantity = available.toBigDecimalOrNull()
                        if (quantity != null && quantity > BigDecimal.ZERO) {
                            generalViewModel.setQuantity(available)
                            binding!!.laGeneralFilters.etQuantity.setText(available)
                            requestAdList(0, true)
                            trackAdFilter(true)
                        } else {
                            show(getString(R.string.otc_asset_balance_toast, generalViewModel.cryptoCurrency.value))
                        }
                    }
                }
            }
            // Typing only updates the view model after 300 ms of quiet; no request is issued here.
            // mapLatest drops a pending update when newer text arrives. Collection is tied to the
            // view lifecycle, so it stops with the view.
            etAmount.doAfterTextChangeFlow()
                .debounce(300)
                .mapLatest { editable ->
                    val minAmount = editable.toString().toBigDecimalOrNull()
                    generalViewModel.setAmount(minAmount?.toString())
                }
                .catch { }
                .launchIn(viewLifecycleOwner.lifecycleScope)
            // BigDecimal keeps the text as typed, so "1.50" stays "1.50", unlike the Float path
            // used when the side changes. Text that does not parse gives null.
            etQuantity.doAfterTextChangeFlow()
                .debounce(300)
                .mapLatest { editable ->
                    val quantityValue = editable.toString().toBigDecimalOrNull()
                    generalViewModel.setQuantity(quantityValue?.toString())
                }
                .catch { }
                .launchIn(viewLifecycleOwner.lifecycleScope)
            // The dialog loads the supported crypto list before it is shown.
            filterCurrencyLayout.setOnClickListener {
                showCryptoCurrencyDialog()
            }
            filterPaymentMethodLayout.setOnClickListener {
                // Opens the filter screen pre-filled with the current provider and country; the
                // result comes back through adFiltersLauncher.
                adFiltersLauncher.launch(
                    AdFiltersActivity.createIntent(
                        requireContext(),
                        AdFilterData(generalViewModel.getPaymentProvider(), generalViewModel.getCountry())
                    )
                )
            }
        }
        // smart refresh layout
        binding!!.root.setOnRefreshListener {
            // Pull-to-refresh reloads page zero without clearing the list first, then refreshes
            // the balance hint without wiping the typed quantity.
            refreshAdList()
            fetchAsset(false)
        }
        binding!!.root.setOnLoadMoreListener {
            // Load-more uses the adapter's current item count as the next offset.
            refreshAdList(false)
        }
        // observer data
        observeLiveData()
        // Runs after the observers are set, so the first page is requested once per view creation.
        requestAdList(0, true)
        // BroadcastReceiver
        BroadcastUtils.register(
            requireContext(), adBroadcastReceiver,
            "broadcast_advertisement_publish",
            "broadcast_login",
            "broadcast_sign_out",
            "broadcast_advertisement_list_refresh"
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in initView, so a destroyed view no longer receives ad
        // broadcasts.
        BroadcastUtils.unregister(requireContext(), adBroadcastReceiver)
    }

    /**
     * Visibility here comes from the ViewPager base class rather than from the fragment lifecycle.
     */
    override fun onVisibleChanged(isVisible: Boolean) {
        super.onVisibleChanged(isVisible)
        // On becoming visible, the filter icon, balance hint, publish guide and login-dependent ad
        // display are all brought up to date.
        if (isVisible) {
            refreshFiltersIcon()
            fetchAsset(false)
            showGuideView()
            adBuyRecyclerAdapter.setAdsVisible(UserSession.getInstance().isLoggedIn())
            adSellRecyclerAdapter.setAdsVisible(UserSession.getInstance().isLoggedIn())
        } else {
            // Assumes the host is MainActivity; any other host makes this cast throw. Filters are
            // kept when the selected tab index is 2 and cleared for any other tab.
            if ((requireActivity() as MainActivity).getSelectedTabIndex() != 2) {
                clearFilters()
            }
        }
    }

    /**
     * Resets the quantity hint to a "--" balance placeholder and sets the input scale for the
     * current crypto. With a session, it drops a selected asset of another crypto and fetches
     * wallet accounts. The matching account becomes the selected asset, and the selectedAsset
     * observer then writes its balance into the hint. Every call in this class passes false, so
     * typed text is kept. A failed fetch is only logged.
     */
    private fun fetchAsset(isClear: Boolean = true) {
        binding?.laGeneralFilters?.etQuantity?.hint =
            getString(R.string.ad_filters_quantity_hint, "--", generalViewModel.cryptoCurrency.value)
        if (isClear) binding?.laGeneralFilters?.etQuantity?.text?.clear()
        binding?.laGeneralFilters?.etQuantity?.filters =
            arrayOf(NumberValueFilter(false, true).setScale(CryptoUtils.getScale(generalViewModel.cryptoCurrency.value)))
        if (UserSession.getInstance().isLoggedIn()) {
            if (adContainerViewModel.selectedAsset.value?.cryptoCurrency != generalViewModel.cryptoCurrency.value) {
                adContainerViewModel.selectAsset(null)
            }
            lifecycleScope.launch {
                runCatching {
                    assetDataStore.fetchAssets()
                }.onSuccess { response ->
                    response.accounts.find { TextUtils.equals(it.cryptoCurrency, generalViewModel.cryptoCurrency.value) }
                        ?.let {
                            adContainerViewModel.selectAsset(it)
                        }
                }.onFailure {
                    Logger.d("GeneralAdListFragment", it.stackTraceToString())
                }
            }
        }
    }

    /**
     * Clears filters in the view model, then clears the text of the field for the current side
     * only. After 300 ms the text flow also writes null for that field. The list is then reloaded
     * from page zero.
     */
    private fun clearFilters() {
        generalViewModel.clearFilters()
        if (generalViewModel.tradeType.value == "BUY") {
            binding?.laGeneralFilters?.etQuantity?.clearFocus()
            binding?.laGeneralFilters?.etQuantity?.text?.clear()
        } else {
            binding?.laGeneralFilters?.etAmount?.clearFocus()
            binding?.laGeneralFilters?.etAmount?.text?.clear()
        }
        refreshFiltersIcon()
        requestAdList(0, true)
    }

    /** Page-0 loads started: a page from an older one (other filters) is dropped. */
    private var pageLoads = 0

    /**
     * With offset 0 and needClear, the current adapter is emptied before the request. A first page
     * bumps pageLoads and a later page reuses the current value. For example, if a load for
     * filters A takes pageLoads to 1 and a load for filters B takes it to 2, A's late response
     * sees 1 != 2 and is dropped. On an error, only the dialog and the refresh layout are updated;
     * the list stays as it was.
     */
    fun requestAdList(offset: Int = 0, showLoading: Boolean = false, limit: Int = 20, needClear: Boolean = true) {
        if (offset == 0 && needClear) {
            (binding?.rvAdList?.adapter as? AdListAdapter)?.clear()
        }
        val flow = generalViewModel.loadAdList(offset, limit)
        val load = if (offset == 0) ++pageLoads else pageLoads
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                flow.onStart {
                    if (showLoading) showLoadingDialog()
                }.catch {
                    if (showLoading) dismissLoadingDialog()
                    finishRefreshLayout(false)
                }.collect { response ->
                    if (showLoading) dismissLoadingDialog()
                    if (load == pageLoads) refreshListData(response.data ?: emptyList(), offset)
                    // Runs even for a dropped page, so a pending refresh or load-more animation
                    // still ends.
                    finishRefreshLayout()
                }
            }
        }
    }

    /**
     * Like requestAdList, but with no loading dialog and no clearing. A refresh uses offset 0 and
     * replaces the list through setData. A load-more appends from the current item count, for
     * example offset 40 when 40 rows are shown.
     */
    private fun refreshAdList(isRefresh: Boolean = true, limit: Int = 20) {
        val offset = if (isRefresh) {
            0
        } else {
            binding?.rvAdList?.adapter?.itemCount ?: 0
        }
        val flow = generalViewModel.loadAdList(offset, limit)
        val load = if (offset == 0) ++pageLoads else pageLoads
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                flow.catch {
                    finishRefreshLayout(false)
                }.collect { response ->
                    if (load == pageLoads) refreshListData(response.data ?: emptyList(), offset)
                    finishRefreshLayout()
                }
            }
        }
    }

    private fun showGuideView() {
        // Once the publish guide is marked shown, this returns before creating a HighLight or
        // adding a listener.
        if (GuideHelper.isShown(GuideHelper.GuideType.PUBLISH)) return
        highLight = HighLight(requireContext())
            .autoRemove(true)
        // Waits for the next layout of the button so the highlight has a real position. The
        // listener removes itself and skips a guide another listener already showed, so the guide
        // shows once.
        binding?.btnPublishAd?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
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
                binding?.btnPublishAd?.removeOnLayoutChangeListener(this)
                if (GuideHelper.isShown(GuideHelper.GuideType.PUBLISH)) return
                // Anchored on the publish button with the guide layout and a rounded-rect shape;
                // autoRemove was set when the instance was built.
                highLight!!.addHighLight(
                    binding?.btnPublishAd,
                    R.layout.guide_ad_container_more,
                    OffsetPosition(0f), RoundRectShape()
                )
                highLight!!.show()
                // Marked right after show, so later visibility changes return at the first check.
                GuideHelper.markShown(GuideHelper.GuideType.PUBLISH)
            }
        })
    }

    /**
     * Registered while the fragment is constructed, as the Activity Result API needs. Only
     * RESULT_OK with a "Currency" extra changes the fiat code, reloads page zero and tracks the
     * change.
     */
    private val chooseCurrencyLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getParcelableExtra<CurrencyBean>("Currency")?.let {
                generalViewModel.setCurrency(it.code)
                requestAdList(0, true)
                trackAdFilter(null)
            }
        }
    }

    /**
     * A missing "Filters" extra sets both country and provider to null, so that result clears both
     * filters before the reload.
     */
    private val adFiltersLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            val adFilters: AdFilterData? = data.getParcelableExtra("Filters")
            generalViewModel.setCountry(adFilters?.country)
            generalViewModel.setPaymentProvider(adFilters?.paymentProvider)
            requestAdList(0, true)
            trackAdFilter(null)
        }
    }

    /**
     * Both adapters are rebound, including the one not attached, so rows that depend on login
     * state are redrawn whichever side is shown later.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun setDataChanged() {
        adBuyRecyclerAdapter.notifyDataSetChanged()
        adSellRecyclerAdapter.notifyDataSetChanged()
    }

    /**
     * Every observer and collector here is tied to the view lifecycle, so they are cancelled when
     * the view goes away.
     */
    private fun observeLiveData() {
        // 订阅via选择的变化
        adContainerViewModel.paymentType.observe(viewLifecycleOwner) { via ->
            if (via == "GIFT_CARD") {
                // The radio group follows the shared payment type: "GIFT_CARD" checks the gift
                // card button and any other value checks general.
                binding?.paymentTypeGroup?.check(R.id.rb_gift_card)
            } else {
                binding?.paymentTypeGroup?.check(R.id.rb_general)
            }
        }
        // Bundles forwarded through the activity are applied by handleNewIntent.
        adContainerViewModel.intentBundle.observe(viewLifecycleOwner) {
            handleNewIntent(it)
        }
        // Keeps the buy / sell buttons on the trade type a forwarded intent sets.
        viewLifecycleOwner.lifecycleScope.launch {
            AdListRepeatCollector(this@GeneralAdListFragment, Lifecycle.State.STARTED, this@GeneralAdListFragment).invoke(this)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Same handling as the login and sign-out broadcasts: rebind rows and show All
                // only with a session on the "BUY" side.
                adContainerViewModel.loginEvent.collect {
                    setDataChanged()
                    if (UserSession.getInstance().isLoggedIn() && generalViewModel.tradeType.value == "BUY") {
                        binding?.laGeneralFilters?.laAll?.visibility = View.VISIBLE
                    } else {
                        binding?.laGeneralFilters?.laAll?.visibility = View.GONE
                    }
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Ends whichever refresh or load-more is in progress when the view model signals a
                // finished load, always as a success.
                generalViewModel.loadAdListEvent.collect {
                    binding?.root?.state.also { stage ->
                        if (stage == RefreshState.Refreshing) {
                            binding?.root?.finishRefresh()
                        } else if (stage == RefreshState.Loading) {
                            binding?.root?.finishLoadMore()
                        }
                    }
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // The crypto label follows the view model's current crypto, so any setter updates
                // it.
                generalViewModel.cryptoCurrency.collect { code ->
                    binding?.laGeneralFilters?.tvFilterCurrencyLabel?.text = code
                }
            }
        }
        // Only an asset for the current crypto shows All and puts its balance into the hint. A
        // null asset or another crypto leaves the hint as fetchAsset last set it.
        adContainerViewModel.selectedAsset.observe(viewLifecycleOwner) { asset ->
            if (asset != null && asset.cryptoCurrency == generalViewModel.cryptoCurrency.value) {
                binding?.laGeneralFilters?.laAll?.visibility = View.VISIBLE
                binding?.laGeneralFilters?.etQuantity?.hint =
                    getString(R.string.ad_filters_quantity_hint, asset.available, asset.cryptoCurrency)
            }
        }
    }

    /**
     * Acts only when the bundle's payment type is "GENERAL", which is also the default when the
     * key is missing. Missing crypto and side default to "BTC" and "SELL".
     */
    private fun handleNewIntent(bundle: Bundle) {
        val paymentType = bundle.getString("ad_payment_type", "GENERAL")
        if (paymentType == "GENERAL") {
            val cryptoCurrency: String = bundle.getString("crypto_currency", "BTC")
            val currency = bundle.getString("currency")
            val adType: String = bundle.getString("ad_type", "SELL")
            val countryCode = bundle.getString("country_code")
            val amount = bundle.getString("ad_mount")
            // The amount is written to both the view model and the field, and the cursor is moved
            // to the end after layout. The text flow then writes the same value again after its
            // debounce.
            if (amount != null) {
                generalViewModel.setAmount(amount)
                binding?.laGeneralFilters?.etAmount?.setText(amount)
                binding?.laGeneralFilters?.etAmount?.let { ViewUtils.postSetSelection(it, amount.length) }
            }
            val quantity = bundle.getString("ad_quantity")
            if (quantity != null) {
                generalViewModel.setQuantity(quantity)
                binding?.laGeneralFilters?.etQuantity?.setText(quantity)
                binding?.laGeneralFilters?.etQuantity?.let { ViewUtils.postSetSelection(it, quantity.length) }
            }
            // Only the view model's side is set here; the radio buttons are kept in step by the
            // collector started in observeLiveData.
            generalViewModel.setCryptoCurrency(cryptoCurrency)
            generalViewModel.setTradeType(adType)
            currency?.let {
                generalViewModel.setCurrency(it)
            }
            countryCode?.let {
                // Only the code arrives in the bundle, so the country is built with an empty
                // second field.
                generalViewModel.setCountry(CountryContainer(it, ""))
            }
            refreshFiltersIcon()
            // Reloads page zero without the loading dialog and without clearing the list first.
            refreshAdList()
        }
    }

    /**
     * Sends the current filter set, using "all_fiat_payment" and "worldwide" when no provider or
     * country is chosen. isAllQuantity is true only from the All button; every other caller passes
     * null.
     */
    private fun trackAdFilter(isAllQuantity: Boolean? = null) {
        EventTracker.trackFilterEvent(
            "fiat_trade",
            generalViewModel.fiatCurrency.value,
            generalViewModel.cryptoCurrency.value,
            generalViewModel.tradeType.value,
            isAllQuantity,
            generalViewModel.getPaymentProvider()?.code
                ?: "all_fiat_payment",
            generalViewModel.getAmount(),
            generalViewModel.getQuantity(),
            generalViewModel.getCountry()?.code ?: "worldwide",
            null
        )
    }

    /**
     * Counts country, provider and the input for the current side only. For example, on "SELL"
     * with quantity "2" and no amount, country or provider, the result is false. Its result is
     * used only by showEmptyView.
     */
    private fun hasFilters(): Boolean {
        return if (generalViewModel.tradeType.value == "BUY") {
            generalViewModel.getCountry() != null
                    || generalViewModel.getPaymentProvider() != null
                    || !generalViewModel.getQuantity().isNullOrEmpty()
        } else {
            generalViewModel.getCountry() != null
                    || generalViewModel.getPaymentProvider() != null
                    || !generalViewModel.getAmount().isNullOrEmpty()
        }
    }

    /**
     * Inner class so the publish button can read the fragment's view model and lifecycle.
     */
    inner class EmptyViewHolder(itemBinding: EmptyStateBinding) :
        BaseListAdapter.BaseViewHolder<Unit, EmptyStateBinding>(itemBinding) {

        override fun bind(data: Unit, position: Int) {
            // Same publish navigation as menu item 0, tracked under a different event.
            binding.btnPublish.setOnClickListener {
                NavigationHelper.navigate(viewLifecycleOwner.lifecycleScope,
                    requireActivity() as BaseActivity,
                    parentFragmentManager,
                    AdPublishContainerActivity.createIntent(
                        requireContext(),
                        "GENERAL",
                        generalViewModel.tradeType.value,
                        generalViewModel.cryptoCurrency.value,
                        generalViewModel.fiatCurrency.value
                    )
                )
                // Tracked right after navigate is called, whatever NavigationHelper then does.
                EventTracker.trackEvent("otc_coldstart")
            }
        }
    }

    /**
     * Highlights the filter entry only for country or provider. Amount and quantity do not count
     * here, unlike in hasFilters.
     */
    private fun refreshFiltersIcon() {
        if (generalViewModel.getCountry() != null
            || generalViewModel.getPaymentProvider() != null
        ) {
            binding?.laGeneralFilters?.filterPaymentMethodImg?.setImageResource(R.drawable.icon_ad_filters_selected)
            binding?.laGeneralFilters?.tvFilterPaymentMethod?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.blue_primary
                )
            )
        } else {
            binding?.laGeneralFilters?.filterPaymentMethodImg?.setImageResource(R.drawable.icon_ad_filters)
            binding?.laGeneralFilters?.tvFilterPaymentMethod?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.dark_new
                )
            )
        }
    }

    /**
     * Fetches the supported crypto codes on the IO dispatcher. A failed or empty reply still opens
     * the dialog, with an empty list.
     */
    private fun showCryptoCurrencyDialog() {
        viewLifecycleOwner.lifecycleScope.launch {
            val data = withContext(Dispatchers.IO) {
                RetrofitClient.instance.execute {
                    RetrofitClient.instance.advertiseApi.getSupportedCryptoCurrency("OTC_GENERAL")?.data
                }?.getOrNull()?.crypto_currencies?.mapTo(ArrayList()) { it.code }
            }
            val d = ChooseCryptoCurrencyDialog.newInstance(data ?: arrayListOf())
            // Selecting a code sets the crypto, reloads page zero, drops the selected asset of the
            // old crypto, updates the label and closes the dialog.
            d.onItemSelectedListener = { code ->
                generalViewModel.setCryptoCurrency(code)
                refreshAdList()
                adContainerViewModel.selectAsset(null)
                binding?.laGeneralFilters?.tvFilterCurrencyLabel?.text = code
                d.dismiss()
            }
            d.show(parentFragmentManager, "ChooseCryptoCurrencyDialog")
        }
    }

    /**
     * Chooses the empty-state button. With filters set, it offers to clear them. Otherwise, if the
     * fiat is not "NGN", for example "USD", it offers a switch to "NGN" and reloads. With "NGN"
     * already chosen, the button is hidden. Each call replaces the click listener.
     */
    private fun showEmptyView() {
        binding?.statefulLayout?.showContent()
        val hasFilter = hasFilters()
        if (hasFilter) {
            emptyViewHolder.binding.btnAction.visibility = View.VISIBLE
            emptyViewHolder.binding.btnAction.text =
                getString(R.string.ad_list_empty_clear_filters)
            emptyViewHolder.binding.btnAction.setOnClickListener {
                clearFilters()
            }
        } else if (generalViewModel.fiatCurrency.value != "NGN") {
            emptyViewHolder.binding.btnAction.visibility = View.VISIBLE
            emptyViewHolder.binding.btnAction.text =
                getString(R.string.ad_list_empty_hot_markets)
            emptyViewHolder.binding.btnAction.setOnClickListener {
                generalViewModel.setCurrency("NGN")
                requestAdList(0, true)
            }
        } else {
            emptyViewHolder.binding.btnAction.visibility = View.GONE
        }
    }


    /**
     * Has no effect when the layout is idle. Passing false finishes the refresh or load-more as
     * failed.
     */
    fun finishRefreshLayout(success : Boolean = true) {
        if (binding?.root?.state == RefreshState.Refreshing) binding?.root?.finishRefresh(success)
        else if (binding?.root?.state == RefreshState.Loading) binding?.root?.finishLoadMore(success)
    }

    /**
     * Returns early when the list has no adapter. Offset 0 replaces the adapter's data and any
     * other offset appends. The empty view is shown only when the adapter holds no items
     * afterwards.
     */
    fun refreshListData(data: List<GeneralAdvertisement>, offset: Int) {
        val adapter = binding?.rvAdList?.adapter ?: return
        val mAdapter = adapter as? AdListAdapter
        if (offset == 0) {
            mAdapter?.setData(data)
        } else {
            mAdapter?.addData(data)
        }
        if (mAdapter != null && mAdapter.isEmpty()) {
            showEmptyView()
        } else {
            binding?.statefulLayout?.showContent()
        }
    }

    /**
     * Login and sign-out are handled the same way; both the publish and list-refresh broadcasts
     * reload page zero.
     */
    private val adBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "broadcast_advertisement_publish" -> {
                    // Reloads at least as many rows as are shown, without clearing first. For
                    // example, 45 rows give a limit of 45, and 5 rows or no adapter give 20.
                    requestAdList(0, false, maxOf(binding?.rvAdList?.adapter?.itemCount ?: 20, 20), false)
                }

                "broadcast_login" -> {
                    setDataChanged()
                    if (UserSession.getInstance().isLoggedIn() && generalViewModel.tradeType.value == "BUY") {
                        binding?.laGeneralFilters?.laAll?.visibility = View.VISIBLE
                    } else {
                        binding?.laGeneralFilters?.laAll?.visibility = View.GONE
                    }
                }

                "broadcast_sign_out" -> {
                    setDataChanged()
                    if (UserSession.getInstance().isLoggedIn() && generalViewModel.tradeType.value == "BUY") {
                        binding?.laGeneralFilters?.laAll?.visibility = View.VISIBLE
                    } else {
                        binding?.laGeneralFilters?.laAll?.visibility = View.GONE
                    }
                }

                "broadcast_advertisement_list_refresh" -> {
                    requestAdList(0, false, maxOf(binding?.rvAdList?.adapter?.itemCount ?: 20, 20), false)
                }
            }
        }
    }

    /**
     * The user's own ad is fetched fresh by id and opened in the edit screen, with a loading
     * dialog while it loads. Any other ad opens its detail screen with the adapter's type flipped,
     * so "SELL" becomes "BUY" and any other value becomes "SELL".
     */
    private fun goAdDetailActivity(c: BaseAdvertisement, advertisementType: String) {
        if (UserSession.getInstance().isLoggedIn() && UserSession.getInstance()
                .getUserId() == c.advertiser?.id
        ) {
            // 自己的广告，跳转编辑页面(拿到最新的广告详情数据)
            viewLifecycleOwner.lifecycleScope.launch {
                showLoadingDialog()
                RetrofitClient.instance.request { getAdvertisement(c.id) }?.apply {
                    onSuccess { data ->
                        dismissLoadingDialog()
                        ActivityNavigator.start(
                            requireContext(),
                            AdEditActivity.newIntent(
                                requireContext(),
                                data.advertisement,
                                "ad_list"
                            )
                        )
                    }
                    onFailure { t ->
                        dismissLoadingDialog()
                        // On failure, the error message is shown and the stack trace is logged.
                        show(t.message)
                        Logger.w("cc-otc", t.stackTraceToString())
                    }
                }
            }
        } else {
            ActivityNavigator.start(
                requireContext(),
                AdDetailActivity.createIntent(
                    requireContext(),
                    c,
                    if (advertisementType == "SELL") "BUY" else "SELL"
                )
            )
        }
    }
}
