/*
 * Records an analytics event naming the selected tab for the first three tab positions. Other
 * positions, and unselect or reselect events, record nothing.
 */
package com.jalnevik.coincola.ui.exchange.kline

import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.sdk.EventTracker

class TabSelectedListener : TabLayout.OnTabSelectedListener {
    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        when (tab.position) {
            0 -> EventTracker.track("orders")
            1 -> EventTracker.track("transactions")
            2 -> EventTracker.track("introduction")
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}
