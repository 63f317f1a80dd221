/*
 * Shows the user's finished OTC orders as a paged list, with start and end date pickers and a
 * filter button. The base class issues requests for the current `request` and `offset`, and the
 * results come back through `onRequestAdTradeListSuccess` or `onRequestAdTradeListFailure`.
 * Results that still match both are passed to `refreshListView`, which caches the orders, fills or
 * extends the adapter, updates the refresh layout's load-more state and advances `offset`. Filter
 * changes replace `request` with a copy and then call `loadingData` to restart the list.
 */
package com.jalnevik.coincola.ui.order

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.datepicker.MaterialDatePicker
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.order.AdTradeItemBean
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.model.network.retrofit.request.OrderListRequest
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.utils.DateUtils
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.jalnevik.coincola.databinding.OtcOrderListBinding

class FinishedOrderListFragment: OrderListFragment<OtcOrderListBinding>() {
    companion object {
        fun newInstance(): FinishedOrderListFragment {
            return FinishedOrderListFragment()
        }
    }
    /**
     * The setter is protected, so only this class or a subclass can change the stage.
     */
    override var stage: String = "FINISHED"
        protected set

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> OtcOrderListBinding
        get() = { inflater, parent, attach ->
            OtcOrderListBinding.inflate(inflater, parent, attach)
        }

    /**
     * An offset of 0 marks the first page, so its rows replace the adapter's data; later pages are
     * appended. For example, a first page of 50 rows replaces the list, keeps load-more enabled
     * and moves offset to 50. A following page of 20 rows is appended, ends load-more and moves
     * offset to 70.
     */
    private fun refreshListView(tradeList: ArrayList<AdTradeItemBean>) {
        otcCache.putOrders(tradeList)

        if (offset == 0) {
            orderListAdapter.setData(tradeList)
        } else {
            orderListAdapter.addData(tradeList)
        }

        if (offset == 0) {
            binding?.refreshLayout?.finishRefresh()
        } else {
            binding?.refreshLayout?.finishLoadMore()
        }
        // 返回数量不足一页(50条)时，没有更多数据
        if (tradeList.size < 50) {
            binding?.refreshLayout?.finishLoadMoreWithNoMoreData()
        } else {
            binding?.refreshLayout?.setNoMoreData(false)
        }

        // This runs after both offset checks above, because they must see the offset the page was
        // requested with.
        offset += tradeList.size

        // The choice uses the adapter's total count rather than this page, so an empty later page
        // still shows the earlier rows.
        if (orderListAdapter.itemCount > 0) {
            binding?.statefulLayout?.showContent()
        } else {
            binding?.statefulLayout?.setEmptyText(getString(R.string.no_trading))?.showEmpty()
        }
    }

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        initView()
    }

    /**
     * Load-more stays disabled until a page arrives, and `refreshListView` re-enables it only for
     * a full page.
     */
    override fun loadingData() {
        super.loadingData()
        binding?.refreshLayout?.setNoMoreData(true)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun notifyDataSetChanged() {
        orderListAdapter.notifyDataSetChanged()
    }

    override fun notifyListRefreshListener() {
        // The activity check skips the callback when the fragment is detached.
        if (activity != null && listRefreshListener != null) {
            listRefreshListener!!.onOrderCountChanged(orderListAdapter.itemCount, otcCache.hasUnread(request.cryptoCurrency))
        }
    }

    /**
     * The handler ignores a failure unless the request and the offset are still the current ones.
     * Results for a replaced filter or an earlier page are therefore dropped. The error view
     * appears only when no rows are shown, so a failed load-more keeps the existing list.
     */
    override fun onRequestAdTradeListFailure(request: OrderListRequest, offset: Int, e: Throwable) {
        if (this.request == request && offset == this.offset) {
            binding?.refreshLayout?.finishRefresh()
            binding?.refreshLayout?.finishLoadMore()
            notifyListRefreshListener()
            if (orderListAdapter.itemCount == 0) {
                binding?.statefulLayout?.setError(e)?.showError()
                binding?.refreshLayout?.setNoMoreData(true)
            }
        }
    }

    override fun onRequestAdTradeListSuccess(
        request: OrderListRequest,
        offset: Int,
        tradeList: ArrayList<AdTradeItemBean>
    ) {
        // The same staleness guard applies here as on failure, so an outdated page is never merged
        // into the list.
        if (this.request == request && offset == this.offset) {
            refreshListView(tradeList)
            notifyListRefreshListener()
        }
    }

    /**
     * Like `loadingData`, a pull-to-refresh blocks load-more until the first page comes back.
     */
    override fun refreshData() {
        super.refreshData()
        binding?.refreshLayout?.setNoMoreData(true)
    }

    override fun requestData(showLoading: Boolean) {
        // The loading state is shown before the base class starts the request.
        if (showLoading) {
            binding?.statefulLayout?.showLoading()
        }
        super.requestData(showLoading)
    }

    override fun restFilters() {
        // The request is compared with a fresh default request, so a reset that changes nothing
        // does not trigger a reload.
        if (this.request != OrderListRequest()) {
            this.request = OrderListRequest()
            updateFilterView(this.request)
            loadingData()
        }
    }

    override fun setAllRead() {
        // The cache is always marked as read; the adapter is only touched while the fragment is
        // added.
        otcCache.markAllRead(request.cryptoCurrency)
        if (this.isAdded) {
            orderListAdapter.markAllAsRead()
        }
    }

    override fun setOnListRefreshListener(listRefreshListener: OrderListFragment.ListRefreshListener?) {
        super.setOnListRefreshListener(listRefreshListener)
        // The adapter also gets the listener, so it can report changes itself.
        orderListAdapter.setListRefreshListener(listRefreshListener)
    }

    override fun trackOtcOrderFilter() {
        // The booleans report whether the date range and the amount differ from their defaults.
        EventTracker2.trackOrderFilter("finish", request.cryptoCurrency, !request.isDateDefault(), request.type, !request.isAmountDefault())
    }

    override fun updateFilterView(request: OrderListRequest) {
        binding?.startDateView?.apply {
            // Both dates are formatted as plain days. `startTime` must be set, while a missing
            // `endTime` is shown as today without being written into the request.
            text = TimeUtil.format(request.startTime!!, "yyyy-MM-dd")
        }
        binding?.endDateView?.apply {
            text = TimeUtil.format(request.endTime ?: System.currentTimeMillis(), "yyyy-MM-dd")
        }
        // The default and non-default icon and colour tell the user whether any filter is active.
        if (request.isDefault()) {
            binding?.filterView?.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_ad_filters, 0, 0)
            binding?.filterView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_black))
        } else {
            binding?.filterView?.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_ad_filters_selected, 0, 0)
            binding?.filterView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.blue_primary))
        }
    }

    private fun initView() {

        // This method is called after the base `initView`, so the binding and adapter it uses are
        // already set up.
        binding!!.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        binding!!.recyclerView.setHasFixedSize(true)
        orderListAdapter.setListRefreshListener(listRefreshListener)
        binding!!.recyclerView.adapter = orderListAdapter

        binding!!.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshData()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadMoreData()
            }
        })

        binding!!.statefulLayout.setClickListener {
            loadingData()
        }
        binding!!.filterView.setOnClickListener {
            adFiltersLauncher.launch(OrderListFiltersActivity.createIntent(requireContext(), request))
        }

        // Confirming a start date replaces the request and updates the label. It then reloads from
        // the first page and records the filter event.
        binding!!.startDateView.setOnClickListener {
            val picker = MaterialDatePicker.Builder.datePicker()
                .setTheme(R.style.MaterialCalendarTheme)
                .setSelection(DateUtils.toPickerSelection(request.startTime!!))
                .setCalendarConstraints(createStartCalendarConstraints())
                .build()
            picker.addOnPositiveButtonClickListener {
                request = request.copy(startTime = DateUtils.fromPickerSelection(it))
                binding!!.startDateView.text = TimeUtil.format(request.startTime!!, "yyyy-MM-dd")
                loadingData()
                trackOtcOrderFilter()
            }
            picker.show(parentFragmentManager, "DatePicker")
        }

        binding!!.endDateView.setOnClickListener {
            // When no end date is set, the picker opens on today; `request.endTime` is only set
            // once the user confirms.
            val endTime = request.endTime ?: System.currentTimeMillis()
            val picker = MaterialDatePicker.Builder.datePicker()
                .setTheme(R.style.MaterialCalendarTheme)
                .setSelection(DateUtils.toPickerSelection(endTime))
                .setCalendarConstraints(createEndCalendarConstraints())
                .build()
            picker.addOnPositiveButtonClickListener {
                request = request.copy(endTime = DateUtils.fromPickerSelection(it))
                binding!!.endDateView.text = TimeUtil.format(request.endTime!!, "yyyy-MM-dd")
                loadingData()
                trackOtcOrderFilter()
            }
            picker.show(parentFragmentManager, "DatePicker")
        }
        // This brings the date labels and filter style in line with the initial request.
        updateFilterView(request)
    }
}
