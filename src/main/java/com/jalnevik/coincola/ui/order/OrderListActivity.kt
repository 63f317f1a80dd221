/*
 * Hosts the order lists in three tabs (ongoing, cancelled, completed) on a ViewPager2 whose
 * adapter hands out three fragment instances built once in initTabs. Only the fragment on the
 * selected tab holds listRefreshListener, so only its order count drives the title's right-hand
 * "read all" button. Tapping that button marks the selected fragment's orders as read. The
 * cancelled and completed tabs carry custom views with badges, which follow the counts in
 * ImCache's order counts. Those listeners are registered in onResume and removed in onPause, and
 * initTabs runs from onCreate before anything uses the lateinit tab views or the fragments list.
 */
package com.jalnevik.coincola.ui.order

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.ActivityOrderListBinding
import com.jalnevik.coincola.databinding.TabCustomViewBinding
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class OrderListActivity : BaseBindingActivityKT<ActivityOrderListBinding>() {
    private lateinit var completedTabView: TabView2
    private lateinit var cancelledTabView: TabView2
    /**
     * The order must match tabTitles and the tabs added at the end of initTabs (0 ongoing, 1
     * cancelled, 2 completed), since every lookup here indexes this list by tab position.
     */
    private var fragments: MutableList<Fragment> = ArrayList()
    private val tabTitles: MutableList<Int> = mutableListOf( R.string.going,R.string.otc_order_tab_canceled,R.string.completed_order )
    /**
     * Whichever fragment holds this listener at the moment drives the title button; the listener
     * is moved between fragments when a tab is selected.
     */
    private var listRefreshListener: OrderListFragment.ListRefreshListener =
        object : OrderListFragment.ListRefreshListener {
            override fun onOrderCountChanged(orderCount: Int, hasUnread: Boolean) {
                updateTitleRightButton(orderCount, hasUnread)
            }
        }

    private fun initTabs() {
        getBinding().titleView.titleRightText.setOnClickListener { view: View ->
            onReadAllClicked(
                view
            )
        }
        completedTabView = TabView2(this)
        completedTabView.setTitle(getString(R.string.completed_order))
        // Copying the tab layout's text colour state list lets the custom views change colour on
        // selection like the plain tabs.
        completedTabView.setTabTextColor(getBinding().tabLayout.getTabTextColors())

        cancelledTabView = TabView2(this)
        cancelledTabView.setTitle(getString(R.string.otc_order_tab_canceled))
        cancelledTabView.setTabTextColor(getBinding().tabLayout.getTabTextColors())

        fragments = ArrayList()
        fragments.add(OngoingOrderListFragment.newInstance())
        fragments.add(CancelledOrderListFragment.createFragment())
        fragments.add(FinishedOrderListFragment.newInstance())
        (fragments[0] as OrderListFragment<*>).setOnListRefreshListener(listRefreshListener)
        val pagerAdapter = OrderPagerAdapter(this, fragments)
        getBinding().viewPager.setAdapter(pagerAdapter)
        TabLayoutMediator(getBinding().tabLayout, getBinding().viewPager,
            { tab: TabLayout.Tab, i: Int ->
                bindTabTitle(
                    tab,
                    i
                )
            }).attach()

        getBinding().tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            @SensorsDataInstrumented
            override fun onTabSelected(tab: TabLayout.Tab) {
                val currPos = tab.position
                val size = fragments.size

                // Exactly one fragment keeps the listener; clearing the others stops lists on
                // hidden tabs from changing the title button.
                for (i in 0..<size) {
                    val fragment = fragments[i] as OrderListFragment<*>
                    if (i == currPos) {
                        fragment.setOnListRefreshListener(listRefreshListener)
                    } else {
                        fragment.setOnListRefreshListener(null)
                    }
                }
                SensorsDataAutoTrackHelper.trackTabLayoutSelected(this, tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val position = tab.position
                val fragment = fragments[position] as OrderListFragment<*>
                // The tab being left has its filters reset through restFilters.
                fragment.restFilters()
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })


        // The tabs the mediator created are replaced. Ongoing keeps a plain text tab, while
        // cancelled and completed get the TabView2 views whose badges the update methods toggle.
        getBinding().tabLayout.removeAllTabs()
        getBinding().tabLayout.addTab(getBinding().tabLayout.newTab().setText(R.string.going))
        getBinding().tabLayout.addTab(getBinding().tabLayout.newTab().setCustomView(cancelledTabView.view))
        getBinding().tabLayout.addTab(getBinding().tabLayout.newTab().setCustomView(completedTabView.view))
    }

    /**
     * Wraps an inflated custom tab layout with a title and a badge, so the activity can set the
     * title, copy the tab text colours and show or hide the badge.
     */
    private inner class TabView2(context: Context) {
        private val binding: TabCustomViewBinding
        val view: View
            get() = binding.getRoot()

        fun setBadgeVisibility(visibility: Int) {
            binding.badge.setVisibility(visibility)
        }

        fun setTabTextColor(color: ColorStateList?) {
            binding.title.setTextColor(color)
        }

        fun setTitle(title: CharSequence) {
            binding.title.setText(title)
        }

        init {
            binding = TabCustomViewBinding.inflate(LayoutInflater.from(context))
        }
    }

    /**
     * Returns the prebuilt instances by position rather than making new ones, so the fragments the
     * activity indexes are the ones it gives to the pager.
     */
    private class OrderPagerAdapter(activity: FragmentActivity, private val fragments: List<Fragment>) :
        FragmentStateAdapter(activity) {
        public override fun createFragment(position: Int): Fragment {
            return fragments[position]
        }

        public override fun getItemCount(): Int {
            return fragments.size
        }
    }

    @SensorsDataInstrumented
    private fun onReadAllClicked(view: View) {
        // The empty check guards the index lookup. The button is disabled and relabelled at once
        // rather than waiting for a new count report.
        if (!fragments.isEmpty()) {
            val fragment = fragments[getBinding().tabLayout.getSelectedTabPosition()] as OrderListFragment<*>
            fragment.setAllRead()
            getBinding().titleView.titleRightText.isEnabled = false
            getBinding().titleView.titleRightText.setText(R.string.order_manage_read)
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun bindTabTitle(tab: TabLayout.Tab, i: Int) {
        //添加tab下标绑定,注意此处用i来获取而不是tab.getPosition()获取
        tab.setText(getString(tabTitles[i]))
    }

    private fun onCompletedCountChanged(count: Int) {
        // runOnUiThread runs the badge update on the UI thread whatever thread the cache calls
        // from, and at once if it is already the UI thread.
        runOnUiThread { this.updateCompletedBadge(count) }
    }

    private fun updateCompletedBadge(count: Int) {
        // Any positive count shows the badge; 0 or a negative count hides it with GONE.
        if (count > 0) {
            completedTabView.setBadgeVisibility(View.VISIBLE)
        } else {
            completedTabView.setBadgeVisibility(View.GONE)
        }
    }

    private fun onCancelledCountChanged(count: Int) {
        runOnUiThread { this.updateCancelledBadge(count) }
    }

    private fun updateCancelledBadge(count: Int) {
        if (count > 0) {
            cancelledTabView.setBadgeVisibility(View.VISIBLE)
        } else {
            cancelledTabView.setBadgeVisibility(View.GONE)
        }
    }

    private fun updateTitleRightButton(orderCount: Int, hasUnread: Boolean) {
        // The button is hidden when there are no orders or when the ongoing tab (position 0) is
        // selected, and INVISIBLE keeps its space in the title. A count of 5 with unread orders on
        // the cancelled tab shows the enabled "all read" label; a count of 5 without unread orders
        // shows the disabled "read" label.
        if ((orderCount <= 0) || getBinding().tabLayout.getSelectedTabPosition() == 0) {
            getBinding().titleView.titleRightText.setVisibility(View.INVISIBLE)
        } else {
            if (hasUnread) {
                getBinding().titleView.titleRightText.isEnabled = true
                getBinding().titleView.titleRightText.setText(R.string.order_manage_all_read)
            } else {
                getBinding().titleView.titleRightText.isEnabled = false
                getBinding().titleView.titleRightText.setText(R.string.order_manage_read)
            }
            getBinding().titleView.titleRightText.setTextColor(
                ContextCompat.getColorStateList(
                    this,
                    R.color.selector_order_manage_read_text_color
                )
            )
            getBinding().titleView.titleRightText.setVisibility(View.VISIBLE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTabs()
    }

    override fun onPause() {
        // The listeners are cleared while paused so the cache keeps no callbacks into a paused
        // activity; onResume sets them again.
        val cache = ImCache.instance.orderCounts
        cache.setOnCompletedCountListener(null)
        cache.setOnCancelledCountListener(null)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val cache = ImCache.instance.orderCounts
        // These are registered on every resume, matching their removal in onPause.
        cache.setOnCompletedCountListener { count: Int -> this@OrderListActivity.onCompletedCountChanged(count) }
        cache.setOnCancelledCountListener { count: Int -> this@OrderListActivity.onCancelledCountChanged(count) }
    }
}
