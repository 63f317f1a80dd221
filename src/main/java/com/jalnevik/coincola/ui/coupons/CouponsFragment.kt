/*
 * Shows one stage's coupons in a paged list with pull-to-refresh and load-more. initView reads the
 * stage from the arguments, starts the first fetch and observes the view model's coupons map and
 * error. Each fetch passes the current offset, and the observer reads only the response stored
 * under that offset, so the key and the offset must match. refreshListData replaces or appends
 * rows, then moves offset to the item count so the next load-more starts after the shown rows.
 */
package com.jalnevik.coincola.ui.coupons

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.coupons.CouponBean
import com.jalnevik.coincola.databinding.FragmentCouponsListBinding
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

class CouponsFragment : ViewPagerBindingFragment<FragmentCouponsListBinding>() {
    private var couponStage: String? = null
    private lateinit var couponsViewModel: CouponsViewModel
    /**
     * Page size. initView sets it to 100 for ACTIVE and 20 for any other stage.
     */
    private var limit = 20
    /**
     * Start index of the next request; 0 means a first load or a refresh.
     */
    private var offset = 0
    private lateinit var couponsListAdapter: CouponsListAdapter

    private fun refreshListData(couponList: List<CouponBean>, currentTimestamp: Long, offset: Int) {
        if (offset == 0) {//初次获取或刷新
            couponsListAdapter.resetData(couponList, currentTimestamp)
        } else {//加载更多
            couponsListAdapter.appendData(couponList, currentTimestamp)
        }
        // After a first page of 20 rows, offset becomes 20, so load-more asks for rows from index
        // 20.
        this.offset = couponsListAdapter.itemCount
        // With zero rows the empty text is shown and load-more stays off; it is switched on only
        // once a result leaves rows in the list.
        if (couponsListAdapter.itemCount == 0) {
            binding.statusView.setEmptyText(getString(R.string.coupon_empty)).showEmpty()
        } else {
            binding.refreshLayout.setEnableLoadMore(true)
        }
    }

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        couponsViewModel = ViewModelProvider(this).get(CouponsViewModel::class.java)

        // Both gestures start off. Refresh is enabled only when a stage argument exists, and
        // load-more only by refreshListData.
        binding.refreshLayout.setEnableLoadMore(false)
        binding.refreshLayout.setEnableRefresh(false)

        couponStage = arguments?.getString(EXTRA_COUPON_STAGE)

        couponStage?.let { stage ->
            binding.refreshLayout.setEnableRefresh(true)
            binding.statusView.showLoading()
            // active coupons are loaded in a larger page
            limit = when (stage) {
                "ACTIVE" -> {
                    100
                }
                else -> {
                    20
                }
            }
            couponsViewModel.fetchCoupons(stage, limit)
        }

        // Throws if the fragment is not attached to a context.
        couponsListAdapter = CouponsListAdapter(context!!)
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.adapter = couponsListAdapter
        binding.recyclerView.setHasFixedSize(true)
        binding.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Requests the page that starts after the rows already shown.
                couponsViewModel.fetchCoupons(couponStage!!, limit, offset)
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                offset = 0
                couponsViewModel.fetchCoupons(couponStage!!, limit, offset)
                // Load-more stays off during a refresh until refreshListData switches it back on.
                refreshLayout.setEnableLoadMore(false)
            }

        })
        binding.statusView.setClickListener(View.OnClickListener {
            binding.statusView.showLoading()
            // Retry repeats the request at the current offset.
            couponsViewModel.fetchCoupons(couponStage!!, limit, offset)
        })

        couponsViewModel.coupons.observe(this, Observer { map ->
            binding.statusView.showContent()
            // If the map has no entry for this offset, or its coupons are null, the list is left
            // unchanged, but both spinners are still stopped.
            map[offset]?.let { response ->
                response.coupons?.let {
                    refreshListData(it, response.current_timestamp, offset)
                }
            }
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        })
        // An empty list gets the full-screen error view; otherwise only a message is shown, so
        // rows already loaded stay visible.
        couponsViewModel.error.observe(this, Observer { throwable ->
            if (couponsListAdapter.itemCount == 0) {
                binding.statusView.setError(throwable).showError()
            } else {
                show(throwable.message)
            }
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        })
    }

    companion object {
        private const val EXTRA_COUPON_STAGE = "coupon_stage"

        fun newInstance(couponStage: String): CouponsFragment {
            val fragment = CouponsFragment()
            val args = Bundle()
            args.putString(EXTRA_COUPON_STAGE, couponStage)
            fragment.arguments = args
            return fragment
        }
    }
}
