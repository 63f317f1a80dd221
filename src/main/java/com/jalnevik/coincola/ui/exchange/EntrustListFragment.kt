/*
 * Shows a paged list of exchange or margin orders. Its mode comes from the fragment arguments: the
 * business type picks the symbol source, and the entrust status picks the filters and what a tap
 * does. Drop-down spinners write into one shared FilterParam, and each accepted pick calls
 * resetData, which queries the EntrustViewModel again. The view-model LiveData then drive the
 * adapter, the refresh layout and the stateful empty, error or content page. onViewCreated must
 * build filterParam and symbolList before the spinners are created, because building the spinners
 * reads and writes them.
 */
package com.jalnevik.coincola.ui.exchange

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.exchange.ExchangeOrderBean
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.support.base.BaseBindingFragmentDelegate
import com.jalnevik.coincola.support.view.ListDividerDecoration
import com.jalnevik.coincola.ui.ad.adapter.SpinnerAdapter
import com.jalnevik.coincola.ui.exchange.adapter.EntrustOrderAdapter
import com.jalnevik.coincola.ui.exchange.vm.EntrustViewModel
import com.jalnevik.coincola.utils.ActivityNavigator
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.jalnevik.coincola.databinding.FragmentEntrustListBinding
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import java.util.Calendar

/**
 * 委托单列表
 */
class EntrustListFragment : BaseBindingFragmentDelegate<FragmentEntrustListBinding>() {

    /**
     * Scoped to this fragment by viewModels(), so the view model survives view recreation and
     * outlives the observers registered in subscribeDataChanged.
     */
    private val viewModel: EntrustViewModel by viewModels()
    /**
     * The one mutable filter passed to every query, cancel and detail call. Spinner clicks change
     * its fields in place, so later refreshes and load-mores reuse the last choices.
     */
    private lateinit var filterParam: EntrustViewModel.FilterParam
    private lateinit var entrustAdapter: EntrustOrderAdapter

    private lateinit var entrustStatus: String
    private lateinit var businessType: String

    /**
     * Display symbols shown in the symbol spinner. Index 0 is the "all symbols" entry, and indexes
     * from 1 on hold the config symbols with "_" shown as "/".
     */
    private lateinit var symbolList: List<String>
    private lateinit var symbolsAdapter: SpinnerAdapter
    /**
     * The symbol spinner is always the first view. Any added views follow in the same order as the
     * head titles built in initDropDownMenu, because both lists go to setMenu together.
     */
    private fun createMenuItems(): List<View> {
        return mutableListOf<View>(createSymbolsSpinner()).apply {
            when (this@EntrustListFragment.entrustStatus) {
                "CURRENT" -> {
                    // 当前委托只展示商品过滤
                    binding?.cancelAllLayout?.visibility = View.VISIBLE
                    // In CURRENT mode the cancel-all row is laid out, but its button stays hidden
                    // until the orders observer sees a non-empty list.
                    binding?.cancelAllButton?.visibility = View.INVISIBLE
                }

                "HISTORY" -> {
                    // HISTORY gets three menus (symbol, status, time), matching its three head
                    // titles.
                    add(createStatusSpinner())
                    add(createTimeSpinner())
                    binding?.cancelAllLayout?.visibility = View.GONE
                }

                else -> {
                    // Any other status, such as LIQUIDATION_HISTORY, gets symbol and time menus
                    // only.
                    add(createTimeSpinner())
                    binding?.cancelAllLayout?.visibility = View.GONE
                }
            }
        }
    }

    private fun createStatusMenuItems() = listOf(
        getString(R.string.exchange_order_status_all),
        getString(R.string.order_dealed),
        getString(R.string.order_canceled)
    )

    /**
     * 状态筛选下拉框
     */
    private fun createStatusSpinner(): View {
        return ListView(requireContext()).apply {
            setBackgroundColor(Color.WHITE)
            dividerHeight = 0
            // A fresh adapter per call. The listener below closes over this instance to read and
            // update the selection.
            val orderStatusAdapter = SpinnerAdapter(requireContext(), createStatusMenuItems())
            adapter = orderStatusAdapter
            // A selection that select() rejects skips the title change and the query, but the menu
            // still closes and the click is still tracked.
            setOnItemClickListener { parent, view, position, id ->
                if (orderStatusAdapter.select(position)) {
                    // 获取当前点击项的文本
                    val selectedText = orderStatusAdapter.getItem(position)
                    binding?.dropDownMenu?.setTabText(selectedText)
                    // Maps the menu index to a status sent to the server. For example, picking
                    // index 2 ("canceled") sets status to "CANCELLED", then reloads.
                    when (position) {
                        0 -> {
                            filterParam.status = "TRADED"
                        }

                        1 -> filterParam.status = "FILLED_TRADED"
                        2 -> {
                            filterParam.status = "CANCELLED"
                        }
                    }
                    resetData()
                }
                binding?.dropDownMenu?.close()
                SensorsDataAutoTrackHelper.trackListView(parent, view, position)
            }
        }
    }


    /**
     * 交易对下拉框
     */
    private fun createSymbolsSpinner(): View {
        val layoutInflater = LayoutInflater.from(requireContext())
        return (layoutInflater.inflate(R.layout.drop_down_menu_listview, null) as ListView).apply {
            // Assigned here, not at declaration, because symbolList only exists after
            // initDropDownMenu fills it.
            symbolsAdapter = SpinnerAdapter(requireContext(),symbolList)
            adapter = symbolsAdapter
            setOnItemClickListener { parent, view, position, id ->
                if (symbolsAdapter.select(position)) {
                    // 获取当前点击项的文本
                    val selectedText = symbolsAdapter.getItem(position)
                    binding?.dropDownMenu?.setTabText(selectedText)
                    // Index 0 is the "all symbols" entry and clears the symbol filter. Any other
                    // entry converts the display form back, so "BTC/USDT" becomes "BTC_USDT".
                    if (position == 0) {
                        filterParam.symbol = null
                    } else {
                        val selectedSymbol = symbolsAdapter.getItem(position)
                        filterParam.symbol = selectedSymbol.replace("/", "_")
                    }
                    resetData()
                }
                binding?.dropDownMenu?.close()
                SensorsDataAutoTrackHelper.trackListView(parent, view, position)
            }
        }
    }

    /**
     * 时间筛选下拉框
     */
    private fun createTimeSpinner(): View {
        return ListView(requireContext()).apply {
            setBackgroundColor(Color.WHITE)
            dividerHeight = 0
            val timeAdapter = SpinnerAdapter(
                requireContext(), listOf(
                getString(R.string.common_today),
                getString(R.string.common_seven_days),
                 getString(R.string.common_one_month),
                 getString(R.string.common_three_month))
            )
            // The spinner starts on "seven days" to match the head title, and the filter start is
            // set to match. This runs while the menus are built, before the first query in
            // onViewCreated.
            timeAdapter.select(1)
            // 默认筛选最近七天
            filterParam.startTime = today - 604800000L
            adapter = timeAdapter
            setOnItemClickListener { parent, view, position, id ->
                if (timeAdapter.select(position)) {
                    // 获取当前点击项的文本
                    val selectedText = timeAdapter.getItem(position)
                    binding?.dropDownMenu?.setTabText(selectedText)
                    // Every range is measured back from today's local midnight. "Today" therefore
                    // means from 00:00, not the last 24 hours.
                    val startTime = today
                    when (position) {
                        0 -> {
                            filterParam.startTime = startTime
                        }

                        1 -> {
                            filterParam.startTime = startTime - 604800000L
                        }

                        2 -> {
                            // 2592000000 ms is 30 days (30 × 86400000), used for the one-month
                            // entry.
                            filterParam.startTime = startTime - 2592000000L
                        }

                        3 -> {
                            // 7776000000 ms is 90 days (90 × 86400000), used for the three-month
                            // entry.
                            filterParam.startTime = startTime - 7776000000L
                        }
                    }
                    resetData()
                }
                binding?.dropDownMenu?.close()
                SensorsDataAutoTrackHelper.trackListView(parent, view, position)
            }
        }
    }

    // 当天零点的时间戳
    private val today: Long
        get() {
            // The getter runs again on each read, using the device's default time zone and
            // clearing the time fields. A value read after midnight therefore moves to the new
            // day.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val todayTimeStamp: Long = calendar.timeInMillis
            return todayTimeStamp
        }

    private fun initDropDownMenu() {
        // The tab titles must have the same count and order as the views from createMenuItems, for
        // each status.
        val headTitles = when (entrustStatus) {
            "CURRENT" -> {
                arrayOf(
                    getString(R.string.exchange_all_symbols),
                )
            }

            "HISTORY" -> {
                arrayOf(
                    getString(R.string.exchange_all_symbols),
                    getString(R.string.exchange_order_status_all),
                    getString(R.string.common_seven_days)
                )
            }

            else -> {
                arrayOf(
                    getString(R.string.exchange_all_symbols),
                    getString(R.string.common_seven_days)
                )
            }
        }
        // MARGIN reads the margin symbol list from remote config, and any other type reads the
        // general list. Both are shown with "/" in place of "_" and get "all symbols" put first.
        symbolList = if (businessType == "MARGIN") {
            AppConfig.instance.remoteConfig.getMarginSymbols()
                .map { symbol -> symbol.replace("_", "/") }.toMutableList().apply {
                    add(0, getString(R.string.exchange_all_symbols))
                }
        } else {
            AppConfig.instance.remoteConfig.getSymbols()
                .map { symbol -> symbol.replace("_", "/") }.toMutableList().apply {
                    add(0, getString(R.string.exchange_all_symbols))
                }
        }

        // Must run after symbolList is assigned, because the symbol spinner reads it while it is
        // being built.
        val menuItems = createMenuItems()
        binding?.dropDownMenu?.setMenu(headTitles.toList(), menuItems)
    }

    /**
     * Sets the first server-side status from the mode: CURRENT uses TRADING, the two history modes
     * use TRADED, and any other mode uses ALL. Liquidation history asks for orders from ENGINE,
     * and every other mode asks for USER orders.
     */
    private fun initFilterParam(): EntrustViewModel.FilterParam {
        return EntrustViewModel.FilterParam().apply {
            this.businessType = this@EntrustListFragment.businessType
            this.status = when (this@EntrustListFragment.entrustStatus) {
                "CURRENT" -> "TRADING"
                "HISTORY" -> "TRADED"
                "LIQUIDATION_HISTORY" -> "TRADED"
                else -> "ALL"
            }
            this.orderSource = if(this@EntrustListFragment.entrustStatus == "LIQUIDATION_HISTORY"){
                "ENGINE"
            }else{
                "USER"
            }
        }
    }

    /**
     * Exposed so a host can close an open drop-down from outside this fragment.
     */
    fun closeMenu(){
        binding?.dropDownMenu?.close()
    }

    private fun initView() {
        // Cancel-all uses the current symbol filter. With a symbol chosen, the confirm text names
        // it (converted back to "/"), and cancelOrders receives that symbol. Otherwise the text
        // asks to cancel all orders, and the symbol passed is null.
        binding!!.cancelAllButton.setOnClickListener {
            AlertDialog.Builder(requireContext(), R.style.AppTheme_Dialog_Alert)
                .setTitle(R.string.title_cancel_order)
                .setMessage(
                    if(filterParam.symbol!= null){
                        getString(R.string.please_ensure_cancel_symbol_order,
                            (filterParam.symbol!!.replace("_","/"))
                        )
                    }else{
                        getString(R.string.please_ensure_cancel_all_orders)
                    }
                )
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    viewModel.cancelOrders(filterParam.symbol, businessType)
                    dialog.dismiss()
                }
                .show().setOwnerActivity(requireActivity())
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        // 初始化列表
        binding!!.recyclerView.layoutManager = LinearLayoutManager(requireContext()).apply {
            orientation = RecyclerView.VERTICAL
        }
        binding!!.recyclerView.addItemDecoration(ListDividerDecoration(requireContext()).apply {
            setSpacing(
                SystemUtils.dip2px(15f),
                0
            )
        })
        // Created here, before any spinner exists, so resetData can safely clear it once menus are
        // wired.
        entrustAdapter = EntrustOrderAdapter()
        entrustAdapter.setOnItemClickListener { _, position ->
            val item = entrustAdapter.getItem(position) as ExchangeOrderBean
            // 如果是 current 委托单，那么就把当前委托单取消掉
            if ("CURRENT" == this@EntrustListFragment.entrustStatus) {
                // Only CURRENT orders can be cancelled from a tap. In other modes the tap opens
                // the detail screen for the order's account.
                viewModel.cancelOrder(item.id, item.symbol, this@EntrustListFragment.businessType)
            } else {
                // history，则跳到订单详情
                ActivityNavigator.start(
                    requireContext(),
                    HistoryEntrustDetailActivity.IntentFactory.createIntent(
                        requireContext(),
                        filterParam.businessType,
                        item
                    )
                )
            }
        }
        binding!!.recyclerView.adapter = entrustAdapter
        // Pull-to-refresh runs queryOrders for the first page, and load-more runs refreshOrders.
        // Both use the same filterParam, so they follow the active filters.
        binding!!.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshlayout: RefreshLayout) {
                viewModel.refreshOrders(filterParam)
            }

            override fun onRefresh(refreshlayout: RefreshLayout) {
                viewModel.queryOrders(filterParam)
            }
        })
        // Tapping the stateful layout, such as its error or empty page, reloads with the current
        // filters.
        binding!!.statefulLayout.setClickListener {
            resetData()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    /**
     * Starts the query, then clears the old rows and shows the loading page at once. Results
     * replace the list through the orders observer.
     */
    private fun resetData() {
        viewModel.queryOrders(filterParam)
        entrustAdapter.clear()
        binding?.statefulLayout?.showLoading()
    }

    private fun subscribeDataChanged() {
        // A fresh result set replaces all rows. An empty one shows the empty page and hides
        // cancel-all, and a non-empty one shows content and reveals it.
        viewModel.orders.observe(viewLifecycleOwner) { orders ->
            if (orders.isEmpty()) {
                binding?.statefulLayout?.showEmpty()

                binding?.cancelAllButton?.visibility = View.INVISIBLE
            } else {
                binding?.statefulLayout?.showContent()

                binding?.cancelAllButton?.visibility = View.VISIBLE
            }
            entrustAdapter.setData(orders)
            binding?.refreshLayout?.finishRefresh()
        }
        // Load-more pages are appended to the existing rows, not substituted for them.
        viewModel.moreOrders.observe(viewLifecycleOwner) { orders ->
            entrustAdapter.addData(orders)
            binding?.refreshLayout?.finishLoadMore()
        }
        // A false value resets the no-more-data flag, so load-more works again after a new query.
        viewModel.noMoreData.observe(viewLifecycleOwner) { noMoreData ->
            if (noMoreData) {
                binding?.refreshLayout?.finishLoadMoreWithNoMoreData()
            } else {
                binding?.refreshLayout?.setNoMoreData(false)
            }
        }
        // Both refresh states are ended so neither spinner stays stuck. With no rows the error
        // shows as a full page, and with rows already shown only a message appears, so they stay
        // visible.
        viewModel.orderError.observe(viewLifecycleOwner) { throwable ->
            binding?.refreshLayout?.finishRefresh()
            binding?.refreshLayout?.finishLoadMore()
            if (entrustAdapter.itemCount == 0) {
                binding?.statefulLayout?.setError(throwable)?.showError()
            } else {
                show(throwable.message)
            }
        }
        viewModel.toastError.observe(viewLifecycleOwner) { throwable -> show(throwable.message) }
        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            if (loading) {
                showLoadingDialog()
            } else {
                dismissLoadingDialog()
            }
        }
    }

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentEntrustListBinding
        get() = FragmentEntrustListBinding::inflate

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments missing a key fall back to "EXCHANGE" and "CURRENT". newInstance leaves out
        // the status key when given null, so CURRENT applies.
        businessType = arguments?.getString(EXTRA_BUSINESS_TYPE, "EXCHANGE").toString()
        entrustStatus = arguments?.getString(EXTRA_ENTRUST_STATUS, "CURRENT").toString()

        // The order matters: filterParam first, then initView creates the adapter, then
        // initDropDownMenu fills symbolList and sets the default seven-day start. Observers are
        // attached before the first query is sent.
        filterParam = initFilterParam()
        initView()
        initDropDownMenu()
        subscribeDataChanged()
        viewModel.queryOrders(filterParam)
    }

    companion object {

        /**
         * 业务类型
         */
        private const val EXTRA_BUSINESS_TYPE = "business_type"

        /**
         * 委托单状态
         */
        private const val EXTRA_ENTRUST_STATUS = "entrust_status"

        /**
         * Business type is always stored. A null entrust status is left out of the bundle, so the
         * reader's default applies.
         */
        fun newInstance(businessType: String, entrustStatus: String?): EntrustListFragment {
            val entrustListFragment = EntrustListFragment()
            val args = Bundle()
            args.putString(EXTRA_BUSINESS_TYPE, businessType)
            entrustStatus?.let {
                args.putString(EXTRA_ENTRUST_STATUS, it)
            }
            entrustListFragment.arguments = args
            return entrustListFragment
        }
    }
}
