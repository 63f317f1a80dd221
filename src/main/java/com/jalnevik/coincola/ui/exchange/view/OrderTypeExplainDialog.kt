/*
 * Bottom-sheet dialog that pages between two explanation fragments, limit first and market second,
 * under matching tabs. show stores the order type in the arguments and initView reads it back.
 * initView then wires a ViewPager2 adapter and a TabLayoutMediator and opens the page matching the
 * type.
 */
package com.jalnevik.coincola.ui.exchange.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayoutMediator
import com.jalnevik.coincola.R
import com.jalnevik.coincola.ui.common.adapter.FragmentListAdapter
import com.jalnevik.coincola.view.dialog.BaseBottomDialogFragment
import com.jalnevik.coincola.databinding.DialogOrderTypeExplainBinding
import kotlin.jvm.JvmStatic

/**
 * 订单类型说明对话框
 *
 */
class OrderTypeExplainDialog : BaseBottomDialogFragment<DialogOrderTypeExplainBinding>() {

    /**
     * Read from the arguments at the start of initView; reading it before then throws, because it
     * is lateinit.
     */
    lateinit var orderType: String

    override fun getLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogOrderTypeExplainBinding {
        return DialogOrderTypeExplainBinding.inflate(inflater, container, false)
    }

    override fun initView(binding: DialogOrderTypeExplainBinding) {
        // Missing arguments and a missing key both give "LIMIT".
        orderType = arguments?.getString(EXTRA_ORDER_TYPE, "LIMIT") ?: "LIMIT"
        // Must stay in the same order as titles: index 0 is limit, index 1 is market.
        val fragments = listOf(LimitOrderItemFragment(), MarketOrderItemFragment())
        val titles = listOf(
            getString(R.string.exchange_order_type_limit),
            getString(R.string.exchange_order_type_market)
        )

        for(title in titles) {
            binding.tabLayout.addTab(binding.tabLayout.newTab().setText(title))
        }

        // 创建适配器
        val adapter = FragmentListAdapter(
            this,
            fragments
        )
        // Attaching the mediator clears the tab layout and rebuilds one tab per adapter page,
        // naming each with titles[position]. Titles and fragments must therefore keep the same
        // length and order.
        binding.viewPager.adapter = adapter
        // 关联 TabLayout 和 ViewPager2
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = titles[position]
        }.attach()

        // The match is case-sensitive: "MARKET" opens page 1, while "market", "LIMIT" or any other
        // value opens page 0.
        if (orderType == "MARKET") {
            binding.viewPager.currentItem = 1
        } else {
            binding.viewPager.currentItem = 0
        }
    }

    companion object {

        private const val TAG = "OrderTypeExplainDialog"
        private const val EXTRA_ORDER_TYPE = "order_type"

        @JvmStatic
        fun show(
            fragmentManager: FragmentManager,
            orderType: String
        ): OrderTypeExplainDialog {
            // Unlike IncreaseBalanceDialog, arguments are replaced on every call that shows the
            // dialog. A reused instance therefore picks up the latest order type the next time
            // initView runs; a dialog that is still attached is returned as it is.
            var fragment =
                fragmentManager.findFragmentByTag(TAG) as? OrderTypeExplainDialog
            if (fragment == null) {
                fragment = OrderTypeExplainDialog()
            }
            if (fragment.isAdded) {
                return fragment
            }
            val bundle = Bundle()
            bundle.putString(EXTRA_ORDER_TYPE, orderType)
            fragment.arguments = bundle
            fragment.show(fragmentManager, TAG)
            return fragment
        }
    }
}
