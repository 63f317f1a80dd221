/*
 * Tab listener that reacts only to selections. It sends an analytics event when the tab at
 * position 1 is chosen.
 */
package com.jalnevik.coincola.ui.personal

import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.sdk.EventTracker

// Tracks when the trades tab (second tab) gets selected
class TradesTabListener internal constructor() : TabLayout.OnTabSelectedListener {

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null tab gives a null position and matches nothing. Reselecting position 1 sends no
        // event.
        when(tab?.position) {
            1 -> {
                EventTracker.track("trades_with_him")
            }
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }
}
