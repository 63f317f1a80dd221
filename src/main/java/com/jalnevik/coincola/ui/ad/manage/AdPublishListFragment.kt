/*
 * Shows one status tab of the user's own advertisements and lets the user filter them, switch
 * single ads or a batch on or off, delete, share, and open the edit screen. requestData fetches a
 * page through RetrofitClient. loadData keeps the raw page in adList and gives the adapter only
 * the items that match adPaymentType, while offset advances by the raw page size to drive paging.
 * Reloads are gated by dataInvalid: each new view, notifyFilterChanged and notifyDataSetChanged
 * set it, requestData clears it, and the RESUMED block checks it. Status changes made elsewhere
 * reach the list through the two onStatusChanged overloads, which patch the adapter in place
 * according to pageStatus.
 */
package com.jalnevik.coincola.ui.ad.manage

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.CurrencyBean
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.support.view.dialog.UnifiedAlertDialog
import com.jalnevik.coincola.ui.ad.adapter.AdItemClickListener
import com.jalnevik.coincola.ui.ad.adapter.AdPublishListAdapter
import com.jalnevik.coincola.ui.ad.adapter.AdStatusChangeListener
import com.jalnevik.coincola.ui.ad.dialog.AdDeleteConfirmDialog
import com.jalnevik.coincola.ui.ad.dialog.ChooseCryptoCurrencyDialog
import com.jalnevik.coincola.ui.ad.dialog.ChooseRolesDialog
import com.jalnevik.coincola.ui.ad.dialog.ForbiddenTipsDialog
import com.jalnevik.coincola.ui.ad.viewmodel.AdBalanceCheckResult
import com.jalnevik.coincola.ui.ad.viewmodel.AdManageViewModel
import com.jalnevik.coincola.ui.common.CurrencyChooseActivity
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.view.pop.AlertPopup
import com.jalnevik.coincola.databinding.FragmentAdPublishListBinding
import com.jalnevik.coincola.databinding.LayoutEmptyViewBinding
import com.ixsafen.android.sdk.capture.utils.isNotNullOrEmpty
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdPublishListFragment :
    ViewPagerBindingFragment<FragmentAdPublishListBinding>() {

    /**
     * Raw ads received since the last refresh, before payment-type filtering. loadData clears and
     * refills it on a first page (offset 0) and appends to it on later pages.
     */
    private val adList = arrayListOf<MyAdvertisementItemBean>()

    /**
     * Count of raw ads received since the last refresh. refreshData resets it to 0 and each
     * successful page adds its size. Example: pages of 20, 20 and 5 with a total of 45 bring it to
     * 45, and setNoMoreData(true) then stops load-more.
     */
    var offset = 0

    /**
     * Status tab taken from EXTRA_STATUS. "ACTIVE", "DISABLED" and "ALL" decide the batch labels,
     * whether the batch button may show, and how onStatusChanged patches the list.
     */
    var pageStatus: String = "ACTIVE"

    /**
     * Read in initView, defaulting to "GENERAL", and it must be set before any list arrives.
     * filterAdPaymentType keeps only ads whose advertisement_type equals it, and "GIFT_CARD"
     * selects the gift-card scene in the currency chooser.
     */
    lateinit var adPaymentType: String

    /**
     * True when the list must be reloaded on the next RESUMED pass of the view lifecycle.
     * requestData sets it back to false before it sends a request.
     */
    private var dataInvalid = true

    /**
     * Icons for the batch button when batch mode is off (this one) and on (batchSelectedIcon).
     * initView picks both from pageStatus, and closeBatchEdit and openBatchEdit swap between them.
     */
    @DrawableRes
    private var batchIcon = 0

    @DrawableRes
    private var batchSelectedIcon = 0

    /**
     * A new adapter is built for each view in initView, bound to the view lifecycle scope. The
     * listeners force-unwrap it, so they run only after initView.
     */
    var myAdListAdapter: AdPublishListAdapter? = null

    var rolesDialog: ChooseRolesDialog? = null

    /**
     * Each tab keeps its own filters (the tabs live in the activity, with no parent fragment); a
     * hidden tab resets them.
     */
    val manageViewModel: AdManageViewModel by viewModels {
        ViewModelFactory(this)
    }

    /**
     * Built on the first tap on a forbidden ad and reused for later taps.
     */
    private val forbiddenTipsDialog: ForbiddenTipsDialog by lazy {
        ForbiddenTipsDialogFactory()
    }

    /**
     * Launched by showCurrencyChooser; onChooseCurrencyResult handles what it returns.
     */
    private lateinit var chooseCurrencyLauncher: ActivityResultLauncher<Intent>

    /**
     * Holds the most recent delete dialog. Each delete tap replaces it with a new instance.
     */
    private var adDeleteConfirmDialog: AdDeleteConfirmDialog? = null

    /**
     * Order matters here: pageStatus must be read before the private initView, which picks the
     * batch labels from it. adPaymentType must also be set before the first load reaches
     * filterAdPaymentType.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        pageStatus = requireArguments().getString(
            EXTRA_STATUS, "ACTIVE"
        ) ?: "ACTIVE"
        myAdListAdapter = AdPublishListAdapter(viewLifecycleOwner.lifecycleScope)
        // A new view (the page attached again) starts with an empty adapter, so its list loads.
        dataInvalid = true
        adPaymentType = requireArguments().getString(EXTRA_PAYMENT_TYPE, "GENERAL")

        // Only a currency passed to newInstance updates the view model. Without one, the view
        // model keeps its current currency.
        requireArguments().getString(EXTRA_CURRENCY)?.let {
            manageViewModel.updateCurrency(it)
        }
        initView()
        // An ad published from the wizard or changed on the edit screen reloads the list.
        BroadcastUtils.register(requireContext(), listRefreshReceiver, "broadcast_advertisement_list_refresh")
    }

    /**
     * Refreshes from offset 0 without the full-page loading state, so the current list stays on
     * screen until the new page arrives.
     */
    private val listRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshData(false)
        }
    }

    /**
     * Pairs with the register call in initView. Each new view registers the receiver again, so it
     * receives only while a view exists.
     */
    override fun onDestroyView() {
        BroadcastUtils.unregister(requireContext(), listRefreshReceiver)
        super.onDestroyView()
    }

    /**
     * Keeps, in order, only the ads whose advertisement_type equals adPaymentType. Example: with
     * "GIFT_CARD", a page typed GENERAL, GIFT_CARD, GENERAL yields one item. adPaymentType is
     * non-null, so an ad with a null type never matches.
     */
    private fun filterAdPaymentType(adList: List<MyAdvertisementItemBean>): List<MyAdvertisementItemBean> {
        val list = arrayListOf<MyAdvertisementItemBean>()
        adList.forEach {
            if (TextUtils.equals(it.advertisement_type, adPaymentType)) {
                list.add(it)
            }
        }
        return list
    }

    /**
     * A hide while the host activity is paused or stopped keeps the filters. Only a hide during a
     * resumed activity clears them.
     */
    override fun onVisibleChanged(isVisible: Boolean) {
        super.onVisibleChanged(isVisible)
        if (!isVisible) { // 宿主 Activity 仍处于前台时才重置筛选条件
            if (
                activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true
            ) {
                manageViewModel.reset()
            }
        }

        // Batch mode closes on every hide, whatever the activity state, so a selection never
        // carries over to the next time the tab is shown.
        if (!isVisible) {
            closeBatchEdit()
        }
    }

    private fun initView() {
        // The view is inflated without attaching it, then handed to statefulLayout as its empty
        // view. emptyViewBinding is kept so showEmptyView can change its text and click handling
        // later.
        emptyViewBinding =
            LayoutEmptyViewBinding.inflate(layoutInflater, binding.statefulLayout, false)
        binding.statefulLayout.setEmptyView(emptyViewBinding!!.root)

        binding.tvCryptoFilter.setOnClickListener {
            showCryptoCurrencyDialog()
        }

        binding.tvCurrencyFilter.setOnClickListener {
            showCurrencyChooser()
        }

        binding.tvAdTypeFilter.setOnClickListener {
            // A new dialog is built on each tap. Its fixed options ALL, BUY and SELL match the
            // cases handled by setAdTypeView.
            rolesDialog = ChooseRolesDialog.newInstance(arrayListOf("ALL", "BUY", "SELL")).apply {
                onItemSelectedListener = AdTypeSelectListener(this@AdPublishListFragment)
            }
            rolesDialog!!.show(parentFragmentManager, "ChooseRolesDialog")
        }

        binding.tvBatch.setOnClickListener {
            clickBatch()
        }

        // The select-all box drives the adapter's selection. closeBatchEdit unchecks it, which
        // fires this listener and deselects everything.
        binding.cbSelectAll.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                myAdListAdapter!!.selectAll()
            } else {
                myAdListAdapter!!.deselectAll()
            }
        }

        // The batch action targets the opposite status: the ACTIVE tab disables and the DISABLED
        // tab activates. On any other tab the tap does nothing.
        binding.tvBatchTop.setOnClickListener {
            if (pageStatus == "ACTIVE") {
                batchChangeAdStatus("DISABLED")
            } else if (pageStatus == "DISABLED") {
                batchChangeAdStatus("ACTIVE")
            }
        }

        binding.tvCancelBatch.setOnClickListener {
            closeBatchEdit()
        }

        // The button stays hidden until a load finishes. refreshBatchVisible then decides whether
        // it shows.
        binding.tvBatch.visibility = View.INVISIBLE

        // Only the ACTIVE tab gets the "off" label and icons. Every other status, ALL included,
        // gets the "open" set.
        if (pageStatus == "ACTIVE") {
            binding.tvBatch.setText(R.string.otc_ad_batch_off)
            batchIcon = R.drawable.icon_batch_off
            batchSelectedIcon = R.drawable.icon_batch_off_selected
            binding.tvBatch.setCompoundDrawablesWithIntrinsicBounds(
                batchIcon, 0, 0, 0
            )
            binding.tvBatchTop.setText(R.string.otc_ad_batch_off)
        } else {
            binding.tvBatch.setText(R.string.otc_ad_batch_open)
            batchIcon = R.drawable.icon_batch_open
            batchSelectedIcon = R.drawable.icon_batch_open_selected
            binding.tvBatch.setCompoundDrawablesWithIntrinsicBounds(
                batchIcon, 0, 0, 0
            )
            binding.tvBatchTop.setText(R.string.otc_ad_batch_open)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The block runs again each time the view lifecycle returns to RESUMED, but it reloads
            // only after notifyDataSetChanged or notifyFilterChanged has set dataInvalid. Each new
            // view sets the flag, so the first pass of every view loads.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                if (dataInvalid) {
                    refreshData(true)
                }
            }
        }
        // Runs in the view lifecycle scope, so the collector is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            InitViewCollector(this@AdPublishListFragment, Lifecycle.State.STARTED, this@AdPublishListFragment)()
        }

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            setHasFixedSize(true)
            adapter = myAdListAdapter
        }
        myAdListAdapter!!.setItemClickListener(object : AdItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val item = myAdListAdapter!!.getItem(position)!!
                // A forbidden ad opens the tips dialog instead of the edit screen. onEditClick
                // below opens the edit screen without this check.
                if (item.status == "FORBIDDEN") {
                    forbiddenTipsDialog.show(
                        parentFragmentManager,
                        "ForbiddenTipsDialog"
                    )
                    return
                }
                jumpAdvertisementEdit(advertisementId = item.id)
            }

            override fun onEditClick(view: View, position: Int) {
                val item = myAdListAdapter!!.getItem(position)!!
                jumpAdvertisementEdit(advertisementId = item.id)
            }

            override fun onDeleteClick(view: View, position: Int) {
                val item = myAdListAdapter!!.getItem(position)!!
                // A forbidden ad cannot be deleted. The user sees a message and no confirm dialog
                // is created.
                if (item.status == "FORBIDDEN") {
                    show(getString(R.string.otc_ad_forbidden_delete_tips))
                    return
                }
                adDeleteConfirmDialog = AdDeleteConfirmDialog.newInstance(item) // 创建新对话框
                adDeleteConfirmDialog!!.show(parentFragmentManager, "AdDeleteConfirmDialog")
            }

            override fun onShareClick(view: View, position: Int) {
                val item = myAdListAdapter!!.getItem(position)!!
                startActivity(AdShareActivity.createIntent(requireContext(), item))
                // Applies a fade transition to the share screen's entry.
                requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

            override fun onDisabledReasonClick(view: View, position: Int) {
                // The popup text falls back to a default string when disabled_reason is null or
                // empty. The popup is anchored at the tapped view.
                if (myAdListAdapter != null) {
                    val item = myAdListAdapter!!.getItem(position)!!
                    EventTracker.track("deactivate_reason")

                    val reason: String
                    if (item.disabled_reason.isNotNullOrEmpty()) {
                        reason = item.disabled_reason!!
                    } else {
                        reason = getString(R.string.otc_manage_ad_disabled_reason)
                    }

                    AlertPopup.show(requireActivity(),
                        view, null, reason,
                        -10
                    )
                }
            }
        })

        // The adapter awaits this suspend call and receives changeSingleAdStatus's Boolean, which
        // is true only after a successful request.
        myAdListAdapter!!.setStatusChangeListener( object : AdStatusChangeListener {
            override suspend fun changeStatus(targetStatus: String, position: Int): Boolean {
                val item = myAdListAdapter!!.getItem(position)!!
                return changeSingleAdStatus(targetStatus, item)
            }
        })

        // Pull-to-refresh restarts from offset 0 without the full-page loader. Load-more requests
        // again from the current offset.
        binding.refreshLayout.setOnRefreshLoadMoreListener(object :
            OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadMoreData()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshData(false)
            }
        })

        // A tap on the stateful layout reloads from offset 0 and shows full-page loading if the
        // list is empty.
        binding.statefulLayout.setClickListener {
            refreshData(true)
        }
    }

    /**
     * Toggles batch mode based on the adapter's own isBatchMode flag.
     */
    private fun clickBatch() {
        if (myAdListAdapter!!.isBatchMode) {
            closeBatchEdit()
        } else {
            openBatchEdit()
        }
    }

    /**
     * Called from the batch toggle, the cancel button and every hide of the tab. It resets the
     * checkbox first, which deselects all before the adapter leaves batch mode.
     */
    fun closeBatchEdit() {
        binding.cbSelectAll.isChecked = false
        myAdListAdapter?.exitBatchMode()
        binding.laBatch.visibility = View.GONE
        binding.tvBatch.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_black))
        binding.tvBatch.setCompoundDrawablesWithIntrinsicBounds(batchIcon, 0, 0, 0)
    }

    private fun openBatchEdit() {
        myAdListAdapter?.enterBatchMode()
        binding.laBatch.visibility = View.VISIBLE
        binding.tvBatch.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.blue_primary
            )
        )
        binding.tvBatch.setCompoundDrawablesWithIntrinsicBounds(batchSelectedIcon, 0, 0, 0)
    }

    private fun batchChangeAdStatus(status: String) {
        // With an empty items list it returns before any loading dialog is shown.
        if (myAdListAdapter!!.items.isEmpty())
            return

        showLoadingDialog()

        // Collects the id of every entry in the adapter's items. isAllSelected is true when that
        // count equals itemCount. The target status, this fragment, the ids and the flag then go
        // to BatchChangeAdStatusAction in the view lifecycle scope.
        val list = mutableListOf<String>()
        myAdListAdapter!!.items.forEach {
            list.add(it.id)
        }

        val isAllSelected = myAdListAdapter!!.itemCount == list.size
        viewLifecycleOwner.lifecycleScope.launch {
            BatchChangeAdStatusAction(status, this@AdPublishListFragment, list, isAllSelected)(this)
        }
    }

    /**
     * "ACTIVE" republishes after a balance check, "DISABLED" unpublishes, and any other status
     * sends nothing and leaves the result null. action is set in both branches that can produce a
     * result, so it has a value on success. A null result, whether from a blocked check or an
     * unknown status, returns false with no message.
     */
    private suspend fun changeSingleAdStatus(targetStatus: String, advertiserItemBean: MyAdvertisementItemBean): Boolean {
        showLoadingDialog()
        val result: Result<Any?>?
        var action: String? = null
        when (targetStatus) {
            "ACTIVE" -> {
                action = "republish"
                // The request is sent only when istBalanceNotEnough returns true. With showDialog
                // true, the check may show its own dialog, and a false return leaves result null.
                result = if (istBalanceNotEnough(advertiserItemBean, true)) {
                    RetrofitClient.instance.request {
                        RepublishAdvertiseRequest(advertiserItemBean)(this)
                    }
                } else {
                    null
                }
            }

            "DISABLED" -> {
                action = "unpublish"
                result = RetrofitClient.instance.request {
                    UnpublishAdvertiseRequest(advertiserItemBean)(this)
                }
            }

            else -> {
                result = null
            }
        }

        // On success the host activity, if it implements OnAdStatusChangeListener, gets a copy of
        // the item carrying the new status. The adapter's item itself is not changed here. The
        // event is then tracked with the chosen action.
        return if (result?.isSuccess == true) {
            dismissLoadingDialog()
            // 响应成功时直接更新数据项
            (activity as? OnAdStatusChangeListener)?.onAdvertisementStatusChanged(
                targetStatus, advertiserItemBean.copy(status = targetStatus)
            )
            EventTracker2.trackEvent(
                advertiserItemBean.id, advertiserItemBean.type,
                advertiserItemBean.advertisement_type, advertiserItemBean.crypto_currency,
                advertiserItemBean.currency, action!!, null, null
            )
            true
        } else {
            dismissLoadingDialog()
            // The message is shown only for a real failure. A null result falls through silently.
            if (result?.isFailure == true) {
                val exceptionOrNull = result.exceptionOrNull()
                show(exceptionOrNull?.message)
            }
            false
        }
    }

    /**
     * Runs on IO, and the dialogs switch to Main. It returns true only when the result equals
     * InitialState, and any exception is mapped to InitialState. Traces: an exception gives
     * InitialState and returns true. BelowThreshold shows BelowThresholdDialog (when showDialog is
     * true) and returns false. ErrorState shows MinAmountDialog and returns false.
     */
    private suspend fun istBalanceNotEnough(
        advertiserItemBean: MyAdvertisementItemBean,
        showDialog: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        var balanceResult: AdBalanceCheckResult? = null
        try {
            balanceResult = manageViewModel.checkBalance(advertiserItemBean)
            if (showDialog) {
                when (balanceResult) {
                    is AdBalanceCheckResult.BelowThreshold ->
                        withContext(Dispatchers.Main) {
                            BelowThresholdDialog(this@AdPublishListFragment, balanceResult, advertiserItemBean).show()
                        }
                    is AdBalanceCheckResult.ErrorState ->
                        withContext(Dispatchers.Main) {
                            MinAmountDialog(this@AdPublishListFragment, advertiserItemBean).show()
                        }
                    else -> {
                    }
                }
            }
        } catch (e: Exception) {
            balanceResult = AdBalanceCheckResult.InitialState
        }
        balanceResult == AdBalanceCheckResult.InitialState
    }

    private fun requestData(loadingVisible: Boolean) {
        // Full-page loading appears only when asked for and when the adapter is empty, so a
        // refresh of a filled list keeps its rows visible.
        if (loadingVisible) {
            if (myAdListAdapter!!.itemCount == 0) {
                binding.statefulLayout.showLoading()
            }
        }

        // The flag is cleared before the launch, so a RESUMED pass during the request does not
        // start a second one.
        dataInvalid = false
        viewLifecycleOwner.lifecycleScope.launch {
            val result = RetrofitClient.instance.request {
                RequestMyAdvertiserList(this@AdPublishListFragment)(this)
            }

            // loadData receives the offset before it is advanced, so a value of 0 replaces the
            // list and any other value appends to it.
            result?.onSuccess { response ->
                loadData(response.advertisements, offset)
                // offset counts raw ads, not filtered ones, so it can reach the server total.
                // Example: 20 ads received with 12 kept after filtering still advances it by 20.
                offset += response.advertisements.size

                if (myAdListAdapter!!.itemCount > 0) {
                    binding.statefulLayout.showContent()
                } else {
                    showEmptyView()
                }

                // Both indicators are finished because this request may come from either a
                // pull-to-refresh or a load-more.
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
                binding.refreshLayout.setNoMoreData(offset == response.total)
                refreshBatchVisible()
            }?.onFailure { exception ->
                show(exception.message)
                // The error page replaces the list only when nothing is shown. Otherwise the rows
                // stay and only the message appears. A null result skips both branches.
                if (myAdListAdapter!!.itemCount == 0) {
                    binding.statefulLayout.setError(exception).showError()
                }
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
            }
        }

    }

    /**
     * Resetting offset to 0 makes loadData replace the list instead of appending to it.
     */
    private fun refreshData(loadingVisible: Boolean) {
        offset = 0
        requestData(loadingVisible)
    }

    private fun loadMoreData() {
        requestData(false)
    }

    /**
     * Chooses between the content and empty states from the adapter's current count. The
     * onStatusChanged overloads call it after editing items in place.
     */
    private fun refreshStatefulLayout() {
        if (myAdListAdapter?.itemCount ?: 0 > 0) {
            binding?.statefulLayout?.showContent()
        } else {
            showEmptyView()
        }
    }

    /**
     * The parameter adList shadows the field, so the field is reached through this.adList. Both
     * branches store the raw page but give the adapter only the filtered items.
     */
    private fun loadData(adList: List<MyAdvertisementItemBean>, offset: Int) {
        if (offset == 0) {
            this.adList.clear()
            this.adList.addAll(adList)
            myAdListAdapter?.submitList(filterAdPaymentType(adList))
        } else {
            this.adList.addAll(adList)
            myAdListAdapter?.appendItems(filterAdPaymentType(adList))
        }
    }

    private var emptyViewBinding: LayoutEmptyViewBinding? = null

    private fun showEmptyView() {
        // Returns when the fragment is not attached, before the view lifecycle owner is read.
        if (!isAdded) return
        viewLifecycleOwner.lifecycleScope.launch {
            binding?.statefulLayout?.showEmpty()
            // This local binding shadows the fragment's view binding and refers to the empty
            // view's binding.
            val binding = emptyViewBinding
            // Unfiltered, the empty container is hidden. Filtered, it is shown, and tapping it
            // resets the filters in the shared view model.
            if (!manageViewModel.isFiltered()) {
                binding?.tvEmpty?.setText(R.string.otc_ad_list_empty_page_content)
                emptyViewBinding?.emptyContainer?.visibility = View.GONE
            } else {
                binding?.tvEmpty?.setText(R.string.otc_ad_filters_list_empty_page_content)
                emptyViewBinding?.emptyContainer?.visibility = View.VISIBLE
                emptyViewBinding?.emptyContainer?.setOnClickListener {
                    manageViewModel.reset()
                }
            }
        }
    }

    /**
     * Fetches the ad detail on IO before opening the editor. A result with success true passes
     * data!!.advertisement to the host's editAdvertisement, and otherwise the server message is
     * shown. A thrown failure is handled separately, and the loading dialog is dismissed on each
     * path. The nullable cast tolerates only a missing activity, so a host of another type throws.
     */
    fun jumpAdvertisementEdit(advertisementId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            showLoadingDialog()
            val result = withContext(Dispatchers.IO) {
                FetchAdDetail(advertisementId)()
            }
            result.onSuccess {
                dismissLoadingDialog()
                if (it.success) {
                    val publishManageActivity = (activity as AdPublishManageActivity?)
                    if (publishManageActivity != null) {
                        publishManageActivity.editAdvertisement(it.data!!.advertisement)
                    }
                } else {
                    show(it.message)
                }
            }

            if (result.exceptionOrNull() != null) {
                dismissLoadingDialog()
                show(result.exceptionOrNull()!!.message)
            }
        }
    }

    private fun showCryptoCurrencyDialog() {
        // Uses the fragment's lifecycleScope, not the view's, so the coroutine can outlive the
        // view. The check before show skips the dialog once the view is gone or state is saved.
        lifecycleScope.launch {

            showLoadingDialog()
            withContext(Dispatchers.IO) {
                LoadCryptoCurrencies(this@AdPublishListFragment)()
            }.onSuccess {
                dismissLoadingDialog()
                val list = ArrayList(it)
                // "ALL" is placed first so the user can clear the crypto filter. A pick dismisses
                // the dialog and passes the item to selectCryptoCurrency.
                list.add(0, "ALL")
                val dialog = ChooseCryptoCurrencyDialog.newInstance(list)
                dialog.onItemSelectedListener = { item ->
                    dialog.dismissAllowingStateLoss()
                    manageViewModel.selectCryptoCurrency(item)
                }
                if (view != null && !isStateSaved) {
                    dialog.show(parentFragmentManager, "ChooseCryptoCurrencyDialog")
                }
            }.onFailure {
                dismissLoadingDialog()
                show(it.message ?: it.toString())
            }
        }
    }

    /**
     * "ALL" shows the default label in black with a dark arrow. Any other value is shown as given,
     * in blue with a blue arrow.
     */
    fun setCryptoCurrencyView(cryptoCurrency: String) {
        if (cryptoCurrency == "ALL") {
            binding.tvCryptoFilter.setText(R.string.otc_ad_filter_crypto_all_text)
            binding.tvCryptoFilter.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.text_black
                )
            )
            binding.tvCryptoFilter.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.vector_triangle_down_dark, 0
            )
        } else {
            binding.tvCryptoFilter.text = cryptoCurrency
            binding.tvCryptoFilter.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.blue_primary
                )
            )
            binding.tvCryptoFilter.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.vector_triangle_down_blue, 0
            )
        }
    }

    /**
     * Works like setCryptoCurrencyView, but the "no filter" value here is "ALL_CURRENCY", not
     * "ALL".
     */
    fun setCurrencyView(currency: String) {
        if (currency == "ALL_CURRENCY") {
            binding.tvCurrencyFilter.setText(R.string.otc_ad_filter_currency_all_text)
            binding.tvCurrencyFilter.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.text_black
                )
            )
            binding.tvCurrencyFilter.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.vector_triangle_down_dark, 0
            )
        } else {
            binding.tvCurrencyFilter.text = currency
            binding.tvCurrencyFilter.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.blue_primary
                )
            )
            binding.tvCurrencyFilter.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.vector_triangle_down_blue, 0
            )
        }
    }

    private fun showCurrencyChooser() {
        // Gift-card ads open the chooser in the "OTC_GIFT_CARD" scene and every other type in
        // "OTC_GENERAL". showAll offers an all-currencies choice.
        val scene = if (adPaymentType == "GIFT_CARD") "OTC_GIFT_CARD" else "OTC_GENERAL"
        val intent = CurrencyChooseActivity.createIntent(
            requireContext(),
            scene,
            showAll = true
        )
        chooseCurrencyLauncher.launch(intent)
    }

    /**
     * Only "ALL", "BUY" and "SELL" are handled. Any other value leaves the filter view as it was.
     */
    fun setAdTypeView(adType: String) {
        when (adType) {
            "ALL" -> {
                binding.tvAdTypeFilter.setText(R.string.otc_ad_filter_type_all_text)
                binding.tvAdTypeFilter.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_black
                    )
                )
                binding.tvAdTypeFilter.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.drawable.vector_triangle_down_dark, 0
                )
            }

            "BUY" -> {
                binding.tvAdTypeFilter.setText(R.string.otc_manage_ad_type_buy)
                binding.tvAdTypeFilter.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.blue_primary
                    )
                )
                binding.tvAdTypeFilter.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.drawable.vector_triangle_down_blue, 0
                )
            }

            "SELL" -> {
                binding.tvAdTypeFilter.setText(R.string.otc_manage_ad_type_sell)
                binding.tvAdTypeFilter.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.blue_primary
                    )
                )
                binding.tvAdTypeFilter.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.drawable.vector_triangle_down_blue, 0
                )
            }
        }
    }

    /**
     * The ALL tab never shows the batch button, and the other tabs show it only while the adapter
     * has items. INVISIBLE keeps the button's layout space.
     */
    private fun refreshBatchVisible() {
        if ("ALL" == pageStatus) {
            binding?.tvBatch?.visibility = View.INVISIBLE
        } else {
            if (myAdListAdapter?.itemCount ?: 0 > 0) {
                binding?.tvBatch?.visibility = View.VISIBLE
            } else {
                binding?.tvBatch?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Clearing the adapter first makes itemCount 0, so the refresh that follows shows full-page
     * loading instead of stale rows.
     */
    fun notifyFilterChanged() {
        dataInvalid = true
        myAdListAdapter?.submitList(emptyList())
        refreshData(true)
    }

    /**
     * Only marks the list stale. The reload happens on the next RESUMED pass of the view
     * lifecycle, for example when the user returns from another screen.
     */
    fun notifyDataSetChanged() {
        dataInvalid = true
    }

    /**
     * On the ALL tab, DELETE and HIDDEN update the item in place and any other status inserts it.
     * On the ACTIVE and DISABLED tabs, the tab's own status adds the item to the front and scrolls
     * to the top, while the other listed statuses update it in place. An unlisted status changes
     * no item, though the layout state and batch visibility are still refreshed.
     */
    fun onStatusChanged(
        status: String,
        advertiserItemBean: MyAdvertisementItemBean
    ) {
        when (pageStatus) {
            "ALL" -> {
                when (status) {
                    "DELETE",
                    "HIDDEN" -> {
                        myAdListAdapter?.updateItem(advertiserItemBean)
                    }

                    else -> {
                        myAdListAdapter?.insertItem(advertiserItemBean)
                    }
                }
                refreshStatefulLayout()
            }

            "ACTIVE" -> {
                when (status) {
                    "DISABLED" -> {
                        myAdListAdapter?.updateItem(advertiserItemBean)
                    }

                    "ACTIVE" -> {
                        myAdListAdapter?.addItemToFront(advertiserItemBean)
                        binding?.recyclerView?.scrollToPosition(0)
                    }

                    "DELETE",
                    "HIDDEN" -> {
                        myAdListAdapter?.updateItem(advertiserItemBean)
                    }
                }
                refreshStatefulLayout()
            }

            "DISABLED" -> {
                when (status) {
                    "DISABLED" -> {
                        myAdListAdapter?.addItemToFront(advertiserItemBean)
                        binding?.recyclerView?.scrollToPosition(0)
                    }

                    "ACTIVE" -> {
                        myAdListAdapter?.updateItem(advertiserItemBean)
                    }

                    "DELETE",
                    "HIDDEN" -> {
                        myAdListAdapter?.updateItem(advertiserItemBean)
                    }
                }
                refreshStatefulLayout()
            }
        }
        refreshBatchVisible()
    }

    /**
     * 当单个或批量操作涉及广告的下架、删除时，列表需要刷新
     */
    fun onStatusChanged(
        status: String,
        advertisementList: List<MyAdvertisementItemBean>
    ) {
        // Follows the single-item overload case for case, using the adapter's list methods. A
        // batch of ads moved into this tab's status is added at the front and the list scrolls to
        // the top.
        when (pageStatus) {
            "ALL" -> {
                when (status) {
                    "DELETE",
                    "HIDDEN" -> {
                        myAdListAdapter?.updateItems(advertisementList)
                    }

                    else -> {
                        myAdListAdapter?.insertItems(advertisementList)
                    }
                }
                refreshStatefulLayout()
            }

            "ACTIVE" -> {
                when (status) {
                    "DISABLED" -> {
                        myAdListAdapter?.updateItems(advertisementList)
                    }

                    "ACTIVE" -> {
                        myAdListAdapter?.addItemsToFront(advertisementList)
                        binding.recyclerView.scrollToPosition(0)
                    }

                    "DELETE",
                    "HIDDEN" -> {
                        myAdListAdapter?.updateItems(advertisementList)
                    }
                }
                refreshStatefulLayout()
            }

            "DISABLED" -> {
                when (status) {
                    "DISABLED" -> {
                        myAdListAdapter?.addItemsToFront(advertisementList)
                        binding.recyclerView.scrollToPosition(0)
                    }

                    "ACTIVE" -> {
                        myAdListAdapter?.updateItems(advertisementList)
                    }

                    "DELETE",
                    "HIDDEN" -> {
                        myAdListAdapter?.updateItems(advertisementList)
                    }
                }
                refreshStatefulLayout()
            }
        }
        refreshBatchVisible()
    }

    private fun onChooseCurrencyResult(result: ActivityResult) {
        // Only RESULT_OK is handled. The chosen CurrencyBean travels in the "Currency" extra, and
        // its code is passed to updateCurrency. A cancelled chooser changes nothing.
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getParcelableExtra<CurrencyBean>("Currency")
                ?.let {
                    manageViewModel.updateCurrency(it.code)
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launcher is registered in onCreate because result launchers must be registered
        // before the fragment is started.
        chooseCurrencyLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                onChooseCurrencyResult(it)
            }
    }

    /**
     * Builds a start-aligned alert with the caller's message and positive action, plus a cancel
     * button that dismisses the dialog.
     */
    fun showReasonAlertDialog(
        messageStr: String,
        positiveString: String,
        positiveOnClickListener: DialogInterface.OnClickListener
    ) {
        UnifiedAlertDialog.Builder(context)
            .setMessage(messageStr).setGravity(Gravity.START)
            .setStyle(0)
            .setPositiveButton(positiveString, positiveOnClickListener)
            .setNegativeButton(
                getString(R.string.cancel)
            ) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
            }
            .create()
    }

    companion object {

        // EXTRA PARAM
        private const val EXTRA_STATUS = "status"

        private const val EXTRA_PAYMENT_TYPE = "payment_type"

        private const val EXTRA_CURRENCY = "currency"

        private const val LIMIT = 20

        /**
         * Status and payment type are always stored. The currency is stored only when given, so
         * initView calls updateCurrency only in that case. Fragment arguments are kept when the
         * fragment is recreated.
         */
        fun newInstance(status: String, adPaymentType: String, currency: String? = null) =
            AdPublishListFragment().apply {
                // 把参数存到 Bundle
                arguments = Bundle().apply {
                    putString(EXTRA_STATUS, status)
                    putString(EXTRA_PAYMENT_TYPE, adPaymentType)
                    if (currency != null) {
                        putString(EXTRA_CURRENCY, currency)
                    }
                }
            }
    }
}
