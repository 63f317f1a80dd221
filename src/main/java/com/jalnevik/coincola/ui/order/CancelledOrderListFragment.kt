/*
 * Shows cancelled orders as a paged list on top of the shared order-list base class. It links a
 * refresh/load-more layout, a layout that switches between loading, empty, error and content
 * states, and the date and filter controls to the shared `request`. Each user action reloads or
 * pages through base-class calls, and the results come back through the success and failure
 * callbacks. Those callbacks drop any reply whose request or offset no longer matches.
 * `refreshListView` then caches the page, fills the adapter and moves `offset` forward. `initView`
 * needs `binding` to exist, because it dereferences it with `!!`.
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
import com.jalnevik.coincola.model.network.retrofit.request.OrderListRequest
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.utils.DateUtils
import com.jalnevik.coincola.databinding.OtcOrderListBinding
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import java.util.ArrayList

class CancelledOrderListFragment : OrderListFragment<OtcOrderListBinding>() {
    companion object {
        fun createFragment(): CancelledOrderListFragment {
            return CancelledOrderListFragment()
        }
    }

    override var stage: String = "CANCELLED"

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> OtcOrderListBinding
        get() = OtcOrderListBinding::inflate

    /**
     * `offset == 0` marks the first page, which replaces the adapter data; any later page is
     * appended. A full page of 50 keeps load-more on, while a shorter page turns it off. For
     * example, pages of 50 and then 23 move `offset` from 0 to 50 to 73 and end paging.
     */
    private fun refreshListView(tradeList: ArrayList<AdTradeItemBean>) {
        // Every received page is cached before it is shown, so the unread state and mark-all-read
        // work on the same orders.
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
        // A page shorter than 50 items means there is nothing more to load
        if (tradeList.size < 50) {
            binding?.refreshLayout?.finishLoadMoreWithNoMoreData()
        } else {
            binding?.refreshLayout?.setNoMoreData(false)
        }
        // This runs after the `offset == 0` checks above, because they must see the offset of the
        // page just received, not the next one.
        offset += tradeList.size
        // The check uses the total adapter count, so an empty later page still leaves earlier rows
        // visible.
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

    override fun loadingData() {
        super.loadingData()
        // Load-more stays off until a page arrives; `refreshListView` turns it back on only after
        // a full page.
        binding?.refreshLayout?.setNoMoreData(true)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun notifyDataSetChanged() {
        orderListAdapter.notifyDataSetChanged()
    }

    override fun notifyListRefreshListener() {
        // Skipped when the fragment is detached or nobody is listening.
        if (activity == null || listRefreshListener == null) {
            return
        }
        // Reports the count across all loaded pages, not just the last page.
        listRefreshListener!!.onOrderCountChanged(orderListAdapter.itemCount, otcCache.hasUnread())
    }

    override fun onRequestAdTradeListFailure(request: OrderListRequest, offset: Int, error: Throwable) {
        // A stale reply is ignored, for example a reply for offset 0 that arrives after paging has
        // moved to 50, or one that arrives after the filters changed.
        if (this.request != request || offset != this.offset) {
            return
        }
        // Both spinners are stopped, because this callback does not know whether a refresh or a
        // load-more was running.
        binding?.refreshLayout?.finishRefresh()
        binding?.refreshLayout?.finishLoadMore()
        notifyListRefreshListener()
        // The error view appears only when nothing is on screen; rows already shown stay visible
        // after a failed load-more.
        if (orderListAdapter.itemCount == 0) {
            binding?.statefulLayout?.setError(error)?.showError()
            binding?.refreshLayout?.setNoMoreData(true)
        }
    }

    override fun onRequestAdTradeListSuccess(
        request: OrderListRequest,
        offset: Int,
        tradeList: ArrayList<AdTradeItemBean>,
    ) {
        // The same staleness check as the failure path, so an outdated page never reaches the
        // adapter or moves `offset`.
        if (this.request != request || offset != this.offset) {
            return
        }
        refreshListView(tradeList)
        notifyListRefreshListener()
    }

    override fun refreshData() {
        super.refreshData()
        // As in `loadingData`, paging stays off until the refreshed first page arrives.
        binding?.refreshLayout?.setNoMoreData(true)
    }

    override fun requestData(showLoading: Boolean) {
        if (showLoading) {
            // The loading state is shown before the base class sends the request.
            binding?.statefulLayout?.showLoading()
        }
        super.requestData(showLoading)
    }

    override fun restFilters() {
        // The request is reset only when it differs from a fresh default one, so resetting
        // defaults that are already in place does not trigger a reload.
        if (this.request != OrderListRequest()) {
            this.request = OrderListRequest()
            this.updateFilterView(this.request)
            this.loadingData()
        }
    }

    override fun setAllRead() {
        // The cache is always marked read; the adapter is updated only while the fragment is
        // attached.
        otcCache.markAllRead()
        if (isAdded) {
            orderListAdapter.markAllAsRead()
        }
    }

    override fun setOnListRefreshListener(listRefreshListener: OrderListFragment.ListRefreshListener?) {
        super.setOnListRefreshListener(listRefreshListener)
        // The adapter gets the same listener, so that it can report changes itself.
        orderListAdapter.setListRefreshListener(listRefreshListener)
    }

    override fun trackOtcOrderFilter() {
        // The date and amount flags are true when those filters differ from their defaults.
        EventTracker2.trackOrderFilter(
            "cancel",
            this.request.cryptoCurrency,
            !this.request.isDateDefault(),
            this.request.type,
            !this.request.isAmountDefault(),
        )
    }

    override fun updateFilterView(request: OrderListRequest) {
        // `startTime` must be set here; a missing `endTime` is shown as the current day.
        binding?.startDateView?.text = TimeUtil.format(request.startTime!!, "yyyy-MM-dd")
        binding?.endDateView?.text = TimeUtil.format(request.endTime ?: System.currentTimeMillis(), "yyyy-MM-dd")
        val filterView = binding?.filterView
        // The icon and text colour show whether any filter differs from the default.
        if (request.isDefault()) {
            filterView?.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_ad_filters, 0, 0)
            filterView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_black))
        } else {
            filterView?.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_ad_filters_selected, 0, 0)
            filterView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.blue_primary))
        }
    }

    private fun initView() {
        this.binding!!.apply {
            // An orientation of 1 means a vertical list that is not reversed.
            this.recyclerView.setLayoutManager(LinearLayoutManager(this@CancelledOrderListFragment.context, 1, false))
            this.recyclerView.setHasFixedSize(true)
            orderListAdapter.setListRefreshListener(this@CancelledOrderListFragment.listRefreshListener)
            this.recyclerView.setAdapter(orderListAdapter)
            this.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    refreshData()
                }
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    loadMoreData()
                }
            })
            // Tapping the state layout, for example on the error view, starts a fresh load.
            this.statefulLayout.setClickListener(View.OnClickListener {
                loadingData()
            })
            this.filterView.setOnClickListener {
                // The filter screen opens with the current request; its result is handled through
                // `adFiltersLauncher`.
                adFiltersLauncher.launch(
                    OrderListFiltersActivity.createIntent(
                        requireContext(),
                        this@CancelledOrderListFragment.request,
                    ),
                )
            }
            this.startDateView.setOnClickListener(View.OnClickListener {
                val picker = MaterialDatePicker.Builder.datePicker()
                    .setTheme(R.style.MaterialCalendarTheme)
                    .setSelection(DateUtils.toPickerSelection(request.startTime!!))
                    .setCalendarConstraints(createStartCalendarConstraints())
                    .build()
                picker.addOnPositiveButtonClickListener { selection ->
                    request = request.copy(startTime = DateUtils.fromPickerSelection(selection))
                    this@CancelledOrderListFragment.binding!!.startDateView.setText(TimeUtil.format(request.startTime!!, "yyyy-MM-dd"))
                    loadingData()
                    trackOtcOrderFilter()
                }
                picker.show(parentFragmentManager, "DatePicker")
            })
            this.endDateView.setOnClickListener(View.OnClickListener {
                val picker = MaterialDatePicker.Builder.datePicker()
                    .setTheme(R.style.MaterialCalendarTheme)
                    .setSelection(DateUtils.toPickerSelection(request.endTime ?: System.currentTimeMillis()))
                    .setCalendarConstraints(createEndCalendarConstraints())
                    .build()
                picker.addOnPositiveButtonClickListener { selection ->
                    request = request.copy(endTime = DateUtils.endOfDay(DateUtils.fromPickerSelection(selection)))
                    this@CancelledOrderListFragment.binding!!.endDateView.setText(TimeUtil.format(request.endTime!!, "yyyy-MM-dd"))
                    loadingData()
                    trackOtcOrderFilter()
                }
                picker.show(parentFragmentManager, "DatePicker")
            })
            // Fills the date labels and the filter indicator from the current request once setup
            // is done.
            updateFilterView(request)
        }
    }
}
