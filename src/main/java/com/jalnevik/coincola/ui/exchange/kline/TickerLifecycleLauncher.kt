/*
 * Collects tickers only while the host's view lifecycle is at least the given state, and starts a
 * fresh collection each time it returns there.
 */
package com.jalnevik.coincola.ui.exchange.kline

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

class TickerLifecycleLauncher(
    private val host: Fragment,
    private val state: Lifecycle.State,
    private val fragment: PortraitKLineFragment,
) {
    suspend fun run() {
        host.viewLifecycleOwner.lifecycle.repeatOnLifecycle(state) {
            TickerFlowCollector(fragment).run()
        }
    }
}
