/*
 * Shows the ongoing ("UNDERWAY") orders as a paged list with pull-to-refresh and load-more, built
 * on OrderListFragment. The base class sends the requests and calls back into
 * onRequestAdTradeListSuccess or onRequestAdTradeListFailure. Both callbacks drop any response
 * whose request or offset no longer matches the current ones. A successful page keeps only items
 * that have a chat_id, is merged through otcCache, and the adapter is reloaded from that cache;
 * offset then moves on for the next load-more. Each response reports the adapter's item count to
 * the list refresh listener, which the adapter shares.
 */
package com.jalnevik.coincola.ui.order

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.order.AdTradeItemBean
import com.jalnevik.coincola.databinding.OtcOrderListBinding
import com.jalnevik.coincola.model.network.retrofit.request.OrderListRequest
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

class OngoingOrderListFragment : OrderListFragment<OtcOrderListBinding>() {
    override var stage: String = "UNDERWAY"
    override var request: OrderListRequest = OrderListRequest()
    /**
     * Size of the last page as the server returned it, before items without a chat_id are dropped;
     * paging and the no-more-data check use this number, not the count shown.
     */
    private var serverPageSize: Int = 0
    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> OtcOrderListBinding
        get() = OtcOrderListBinding::inflate;

    @SuppressLint("NotifyDataSetChanged")
    override fun notifyDataSetChanged() {
        orderListAdapter.notifyDataSetChanged()
    }

    override fun notifyListRefreshListener() {
        // Reports only while attached to an activity and while a listener is set; this list always
        // passes hasUnread as false.
        if (activity != null && listRefreshListener != null) {
            val size = orderListAdapter.itemCount
            this.listRefreshListener!!.onOrderCountChanged(size, false)
        }

    }

    override fun onRequestAdTradeListFailure(
        request: OrderListRequest,
        offset: Int, e: Throwable
    ) {
        // A reply for an older request or offset is ignored, so it cannot stop the spinners or
        // replace the rows of a newer load.
        if (this.request != request || offset != this.offset) {
            return
        }
        // Both spinners are stopped because a failure does not tell whether it came from a refresh
        // or a load-more.
        binding?.refreshLayout?.finishRefresh()
        this.binding?.refreshLayout?.finishLoadMore()
        this.notifyListRefreshListener()
        // Rows already loaded stay on screen after a failure; the error view and disabled
        // load-more appear only when the list is empty.
        if (this.orderListAdapter.itemCount == 0) {
            binding?.statefulLayout?.setError(e)?.showError()
            binding?.refreshLayout?.setNoMoreData(true)
        }
    }

    override fun onRequestAdTradeListSuccess(
        request: OrderListRequest,
        offset: Int, tradeList: ArrayList<AdTradeItemBean>
    ) {
        if (this.request != request || offset != this.offset) {
            return
        }
        val puted: MutableList<AdTradeItemBean> = ArrayList()
        for (item in tradeList) {
            if (item.chat_id != null) {
                puted.add(item)
            }
        }
        serverPageSize = tradeList.size
        this.refreshListView(puted)
        this.notifyListRefreshListener()
    }

    private fun refreshListView(tradeList: List<AdTradeItemBean>) {
        // The flag is true only for a first page that keeps fewer than 50 items after filtering.
        otcCache.updateTradeList(tradeList, offset == 0 && tradeList.size < 50)
        orderListAdapter.setData(otcCache.getTradeList())
        // offset still holds the offset of this page here, so it must be read before it is
        // advanced below.
        if (offset == 0) {
            binding?.refreshLayout?.finishRefresh()
        } else {
            binding?.refreshLayout?.finishLoadMore()
        }
        // A short raw page ends paging. If the server returns 50 items and 3 lack a chat_id, 47
        // rows show and load-more stays on; if it returns 30, load-more is switched off.
        if (serverPageSize < 50) {
            binding?.refreshLayout?.finishLoadMoreWithNoMoreData()
        } else {
            binding?.refreshLayout?.setNoMoreData(false)
        }
        // Advancing by the raw size keeps the next request in step with the server even when items
        // were filtered out; after a full first page, 0 becomes 50.
        offset += serverPageSize
        if (this.orderListAdapter.itemCount > 0) {
            binding?.statefulLayout?.showContent()
        } else {
            binding?.statefulLayout?.setEmptyText(getString(R.string.no_trading))?.showEmpty()
        }

    }


    override fun initView(view: View?, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        binding!!.laFilter.visibility = View.GONE
        binding!!.recyclerView.layoutManager = LinearLayoutManager(context)
        binding!!.recyclerView.setHasFixedSize(true)

        orderListAdapter.setListRefreshListener(listRefreshListener)
        binding!!.recyclerView.adapter = orderListAdapter
        binding!!.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshlayout: RefreshLayout) {
                loadMoreData()
            }

            override fun onRefresh(refreshlayout: RefreshLayout) {
                refreshData()
            }
        })

        // Tapping the stateful view, for example in its error state, starts loading again.
        binding!!.statefulLayout.setClickListener { clickedView ->
            loadingData()
            SensorsDataAutoTrackHelper.trackViewOnClick(clickedView)
        }
    }

    /**
     * Load-more stays off from a fresh load until refreshListView sees a full page and turns it
     * back on.
     */
    override fun loadingData() {
        super.loadingData()
        binding?.refreshLayout?.setNoMoreData(true)
    }

    /**
     * As with loadingData, load-more stays off until a full page arrives.
     */
    override fun refreshData() {
        super.refreshData()
        binding?.refreshLayout?.setNoMoreData(true)
    }

    override fun setOnListRefreshListener(listRefreshListener: OrderListFragment.ListRefreshListener?) {
        super.setOnListRefreshListener(listRefreshListener)
        // The adapter is given the same listener as the fragment, and null clears both.
        orderListAdapter.setListRefreshListener(listRefreshListener)
    }

    override fun requestData(showLoading: Boolean) {
        // The full-screen loading view appears only when the list is empty, so a reload over
        // existing rows leaves them visible.
        if (showLoading && orderListAdapter.itemCount==0) {
            binding?.statefulLayout?.showLoading()
        }
        super.requestData(showLoading)
    }

    companion object {
        fun newInstance(): OngoingOrderListFragment {
            val fragment = OngoingOrderListFragment()
            return fragment
        }
    }
}
