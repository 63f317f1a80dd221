/*
 * A base fragment for paged lists of ad trade orders. It keeps a filter request and a paging
 * offset, and fetches up to LIMIT trades for its stage. The results go to abstract subclass
 * callbacks. A filter screen started through adFiltersLauncher replaces the request and reloads
 * the list. Order-change broadcasts and incoming IM messages trigger a refresh, and onResume loads
 * the first page when the adapter is empty. The EventBus registration in onViewCreated and the
 * receiver registration in initView are both undone in onDestroyView.
 */
package com.jalnevik.coincola.ui.order

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.CallSuper
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.CompositeDateValidator
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.DateValidatorPointForward
import com.jalnevik.coincola.bean.otc.order.AdTradeItemBean
import com.jalnevik.coincola.event.EventBus
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.request.OrderListRequest
import com.jalnevik.coincola.support.base.ViewPagerBindingFragmentKT
import com.jalnevik.coincola.ui.order.adapter.OrderListAdapter
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.DateUtils
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import java.util.ArrayList
import kotlinx.coroutines.launch

abstract class OrderListFragment<T : ViewBinding> : ViewPagerBindingFragmentKT<T>(), ImCacheListener {
    companion object {
        /** 每次请求的条数 */
        const val LIMIT = 50
    }

    protected val orderListAdapter = OrderListAdapter()
    /**
     * Must be set, or overridden, before the first request, because requestAdTradeList reads it
     * and an unset lateinit throws.
     */
    protected open lateinit var stage: String
    private val refreshBroadcastReceiver = RefreshBroadcastReceiver()
    protected open var request = OrderListRequest()
    protected var listRefreshListener: ListRefreshListener? = null
    /**
     * Sent as the page offset. refreshData and loadingData reset it to 0, while loadMoreData sends
     * whatever value it currently holds, since nothing in this class advances it.
     */
    protected var offset: Int = 0
    protected val otcCache = ImCache.instance

    /**
     * Registered in a property initializer, so registration happens at construction, before the
     * fragment starts, as the Activity Result API requires.
     */
    protected val adFiltersLauncher: ActivityResultLauncher<Intent> =
        this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only an OK result that carries a parcelable under "order_list_request" replaces
                // the filter. Cancelled or empty results leave the old request and list untouched.
                result.data?.getParcelableExtra<OrderListRequest>("order_list_request")?.let {
                    request = it
                    updateFilterView(it)
                    loadingData()
                    trackOtcOrderFilter()
                }
            }
        }

    protected open fun trackOtcOrderFilter() {

    }

    protected open fun updateFilterView(request: OrderListRequest) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.instance.register(this)
    }

    /**
     * 刷新列表（从第一页开始，不显示加载状态）
     */
    @CallSuper
    protected open fun refreshData() {
        offset = 0
        requestData(showLoading = false)
    }

    /**
     * @param showLoading 是否显示加载状态
     */
    @CallSuper
    protected open fun requestData(showLoading: Boolean) {
        requestAdTradeList(request, offset, stage)
    }

    private fun requestAdTradeList(request: OrderListRequest, offset: Int, stage: String) {
        lifecycleScope.launch {
            // A set end time is normalized with DateUtils.startOfDay before it is sent. When
            // endTime is null, the second let is not a safe call, so it still runs with null and
            // the request carries no upper bound.
            request.endTime?.let { DateUtils.startOfDay(it) }.let { endTime ->
                RetrofitClient.instance.request {
                    // The start and end timestamps are sent as the decimal strings of their Long
                    // values.
                    getAdTradeList(
                        cryptoCurrency = request.cryptoCurrency,
                        limit = LIMIT,
                        offset = offset,
                        stage = stage,
                        type = request.type,
                        from = request.startTime?.toString(),
                        to = endTime?.toString(),
                        minAmount = request.minAmount,
                        maxAmount = request.maxAmount
                    )
                }?.onSuccess {
                    // Passes the request and offset captured when this call began, so subclasses
                    // can match the result to the page and filter it was made for, even if the
                    // fields changed during the network call.
                    onRequestAdTradeListSuccess(request, offset, it.trades)
                }?.onFailure {
                    onRequestAdTradeListFailure(request, offset, it)
                }
            }
        }
    }

    protected abstract fun onRequestAdTradeListFailure(request: OrderListRequest, offset: Int, e: Throwable)

    protected abstract fun onRequestAdTradeListSuccess(request: OrderListRequest, offset: Int, tradeList: ArrayList<AdTradeItemBean>)

    /**
     * 加载更多
     */
    protected fun loadMoreData() {
        requestData(showLoading = false)
    }

    /**
     * 从第一页重新加载，并显示加载状态
     */
    @CallSuper
    protected open fun loadingData() {
        offset = 0
        requestData(showLoading = true)
    }

    open fun restFilters() {

    }

    open fun setAllRead() {

    }

    @CallSuper
    override fun initView(view: View?, savedInstanceState: Bundle?) {
        // The receiver listens for two actions, handled in RefreshBroadcastReceiver: order changes
        // refresh the list and unread changes redraw it.
        BroadcastUtils.register(
            requireContext(),
            refreshBroadcastReceiver,
            "broadcast_otc_order_change",
            "broadcast_unread_changed"
        )
    }

    override fun onDestroyView() {
        // Unregisters only while an activity is still attached; with none, the step is skipped.
        activity?.let {
            BroadcastUtils.unregister(
                it,
                refreshBroadcastReceiver
            )
        }
        EventBus.instance.unregister(this)
        super.onDestroyView()
    }

    override fun onMessageReceived(otcConversation: Conversation, message: MessageEntity) {
        // viewLifecycleOwner throws if the fragment has no view. The launched refresh is cancelled
        // when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            refreshData()
        }
    }

    override fun onResume() {
        super.onResume()
        notifyListRefreshListener()
        // A non-empty list is kept as it is on resume; only an empty one triggers a full reload
        // with the loading state.
        if (orderListAdapter.itemCount == 0) {
            loadingData()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private inner class RefreshBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Passes the broadcast to the analytics helper first, then dispatches on the action.
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
            when (intent.action) {
                "broadcast_otc_order_change" -> refreshData()
                "broadcast_unread_changed" -> notifyDataSetChanged()
            }
        }
    }

    protected abstract fun notifyDataSetChanged()

    /**
     * 设置列表刷新监听，并立即通知一次
     */
    @CallSuper
    open fun setOnListRefreshListener(listRefreshListener: ListRefreshListener?) {
        // Notifies at once, so a newly set listener gets the current count without waiting for the
        // next refresh.
        this.listRefreshListener = listRefreshListener
        notifyListRefreshListener()
    }

    /**
    创建结束时间的约束器
     */
    protected fun createEndCalendarConstraints(): CalendarConstraints {
        // Requires a start time to be chosen first; a null startTime throws here.
        val startDate = request.startTime!!
        val endDate = System.currentTimeMillis()
        // The selectable range runs from the chosen start to now, and the validators allow only
        // days that are both from the start onward and before now.
        return CalendarConstraints.Builder()
            .setStart(startDate)
            .setEnd(endDate)
            .setValidator(
                CompositeDateValidator.allOf(
                    listOf(
                        DateValidatorPointForward.from(startDate),
                        DateValidatorPointBackward.before(endDate)
                    )
                )
            )
            .build()
    }

    /**
     * 创建有约束关系的开始时间
     */
    protected fun createStartCalendarConstraints(): CalendarConstraints {
        // Without a chosen end, start dates are capped at the start of today.
        val endTime = request.endTime ?: DateUtils.startOfDay(System.currentTimeMillis())
        return CalendarConstraints.Builder()
            .setEnd(endTime)
            .setValidator(
                CompositeDateValidator.allOf(
                    listOf(
                        DateValidatorPointBackward.before(endTime)
                    )
                )
            )
            .build()
    }

    /**
     * 通知列表刷新监听
     */
    protected abstract fun notifyListRefreshListener()

    /**
     * 刷新列表时的回调接口
     */
    interface ListRefreshListener {
        // Receives the current number of orders and whether any of them has unread messages.
        fun onOrderCountChanged(
            orderCount: Int,
            hasUnread: Boolean
        )
    }
}
