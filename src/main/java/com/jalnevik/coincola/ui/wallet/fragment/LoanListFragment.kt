/*
 * Shows a paged list of loans for one status, loaded from the network 20 at a time into
 * LoanHistoryAdapter inside a pull-to-refresh layout. newInstance writes the status into the
 * arguments, initView reads it, and onFirstVisible makes the first request. currentOffset is the
 * shared state. Refresh or retry resets it to 0, each request uses it as its offset, and each
 * response's offset is checked against it to drop stale responses. Each accepted page then
 * advances it by the page's size.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.bean.wallet.LoanBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.wallet.adapter.LoanHistoryAdapter
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.coroutines.launch
import com.jalnevik.coincola.databinding.LoanListFragmentBinding

/**
 * LoanListFragment 是用于显示借币列表的 Fragment，通过 ViewPager 绑定视图。
 * 该类展示不同状态的贷款信息，并提供分页加载、刷新和状态显示功能。
 */
class LoanListFragment : ViewPagerBindingFragment<LoanListFragmentBinding>() {
    /**
     * 伴生对象用于创建 LoanListFragment 实例，并设置 loan 状态参数。
     */
    companion object {
        private const val EXTRA_STATE = "state"
        /**
         * Page size; a page shorter than this marks the end of the list.
         */
        private const val LIMIT = 20

        /**
         * 创建 LoanListFragment 实例
         *
         * @param state 贷款状态
         * @return LoanListFragment 实例
         */
        @JvmStatic
        fun newInstance(state: String): LoanListFragment {
            val fragment = LoanListFragment()
            val args = Bundle()
            args.putString(EXTRA_STATE, state)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var loanHistoryAdapter: LoanHistoryAdapter  // 适配器，用于显示贷款信息
    lateinit var loanStatus: String  // 当前贷款状态
    /**
     * Number of items accepted so far, which is also the offset of the next page.
     */
    private var currentOffset = 0  // 当前加载的数据偏移量

    /**
     * 请求贷款列表数据
     *
     * @param offset 当前请求数据的偏移量
     */
    private fun getLoanList(offset: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            val result = RetrofitClient.instance.request {
                getLoanList(loanStatus, LIMIT, offset)
            }
            // On success or failure, the refresh or load-more indicator is stopped, chosen by
            // whether this was the first page (offset 0).
            result?.onSuccess {
                // 刷新或加载更多的状态结束
                binding?.refreshLayout?.apply {
                    if (offset == 0) {
                        finishRefresh()
                    } else {
                        finishLoadMore()
                    }
                }
                // 成功处理
                handleRequestSuccessful(it.loan_list, offset)
            }
            result?.onFailure {
                // 刷新或加载更多的状态结束
                binding?.refreshLayout?.apply {
                    if (offset == 0) {
                        finishRefresh()
                    } else {
                        finishLoadMore()
                    }
                }
                // 错误处理
                handleRequestError(it, offset)
            }
        }

    }

    /**
     * 处理请求错误，展示错误信息
     *
     * @param throwable 错误内容
     * @param offset 请求数据的偏移量
     */
    private fun handleRequestError(throwable: Throwable, offset: Int) {
        // The error view replaces the list only when nothing is shown yet and this response
        // belongs to the current request. A failure on a later page leaves the loaded items
        // visible.
        if (loanHistoryAdapter.itemCount == 0 && currentOffset == offset) {
            binding?.statefulLayout?.setError(throwable)?.showError()
            binding?.recyclerView?.visibility = View.INVISIBLE
        }
    }

    /**
     * 处理请求成功的数据
     *
     * @param loanBeanList 成功加载的数据列表
     * @param offset 加载数据的偏移量
     */
    private fun handleRequestSuccessful(loanBeanList: List<LoanBean>, offset: Int) {
        // Drops a stale response, for example a load-more at offset 20 that returns after a
        // refresh has reset currentOffset to 0.
        if (currentOffset != offset) {
            return
        }

        val size = loanBeanList.size
        if (size < LIMIT) {
            binding?.refreshLayout?.setNoMoreData(true)
        } else {
            binding?.refreshLayout?.setNoMoreData(false)
        }

        // Example: a first page of 20 sets currentOffset to 20 and keeps load-more on; a next page
        // of 7 makes it 27 and sets no more data.
        currentOffset += size

        // 根据偏移量决定是刷新还是追加数据
        if (offset == 0) {
            loanHistoryAdapter.setItems(loanBeanList)
        } else {
            loanHistoryAdapter.appendItems(loanBeanList)
        }

        // 根据数据量显示不同状态
        if (currentOffset == 0) {
            binding?.statefulLayout?.showEmpty()
            binding?.recyclerView?.visibility = View.INVISIBLE
        } else {
            binding?.statefulLayout?.showContent()
            binding?.recyclerView?.visibility = View.VISIBLE
        }
    }

    /**
     * 开始加载数据
     */
    private fun loadingData() {
        currentOffset = 0
        // Load-more stays off until a full page shows there may be more.
        binding?.refreshLayout?.setNoMoreData(true)
        requestData(true)
    }

    /**
     * 刷新数据
     */
    private fun refreshData() {
        currentOffset = 0
        binding?.refreshLayout?.setNoMoreData(true)
        requestData(false)
    }

    /**
     * 请求数据，并根据需要显示加载状态
     *
     * @param showLoading 是否展示加载状态
     */
    private fun requestData(showLoading: Boolean) {
        // The loading view appears only over an empty list, so a retry keeps existing rows
        // visible.
        if (showLoading && loanHistoryAdapter.itemCount == 0) {
            binding?.statefulLayout?.showLoading()
        }
        getLoanList(currentOffset)
    }

    /**
     * 初始化视图，设置刷新和加载监听、适配器、状态布局和点击监听器
     *
     * @param view 视图对象
     * @param savedInstanceState Bundle 存储的状态信息
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Falls back to LENDING when no status argument was given.
        loanStatus = arguments?.getString(EXTRA_STATE, "LENDING") ?: "LENDING"

        // 设置刷新和加载监听
        binding?.refreshLayout?.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Requests the next page at currentOffset without resetting it.
                requestData(false)
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshData()
            }
        })

        // 设置适配器和布局管理器
        loanHistoryAdapter = LoanHistoryAdapter(loanStatus)
        binding?.recyclerView?.layoutManager = LinearLayoutManager(context)
        binding?.recyclerView?.adapter = loanHistoryAdapter

        // 设置状态布局的点击事件
        binding?.statefulLayout?.setClickListener {
            // Tapping the state view restarts loading from offset 0.
            loadingData()
        }
    }

    /**
     * 初次可见时，加载数据
     */
    override fun onFirstVisible() {
        super.onFirstVisible()
        loadingData()
    }
}
