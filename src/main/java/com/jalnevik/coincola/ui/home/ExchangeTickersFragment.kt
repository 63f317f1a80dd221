/*
 * Shows live tickers for a list of trading-pair symbols on one pager page. Symbols come from the
 * fragment arguments in onCreate, or later through updateSymbols. Both paths fill the adapter with
 * placeholder SimpleTicker rows and derive the distinct quote currencies. collectTickers then
 * combines the view model's per-quote flows, keeps only tickers whose symbol is in the current
 * list, and replaces the adapter list while the view is at least STARTED. The view model comes
 * from ColaApplication.viewModelStoreOwner instead of the fragment's own store.
 */
package com.jalnevik.coincola.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.bean.exchange.SimpleTicker
import com.jalnevik.coincola.databinding.HomeExchangeTickerFragmentBinding
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.ViewPagerBindingFragmentKT
import com.jalnevik.coincola.ui.exchange.TickerContainerActivity
import com.jalnevik.coincola.ui.home.vm.TickerViewModel
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.ColaApplication
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class ExchangeTickersFragment : ViewPagerBindingFragmentKT<HomeExchangeTickerFragmentBinding>(),
    SymbolsListener {
    companion object {

        private const val EXTRA_SYMBOLS = "symbols"

        const val maxSymbols = 6

        /**
         * Symbols go into the arguments bundle, so onCreate can read them back when the fragment
         * is recreated.
         */
        fun newInstance(symbols: ArrayList<String>) = ExchangeTickersFragment().apply {
            arguments = Bundle().apply {
                putStringArrayList(EXTRA_SYMBOLS, symbols)
            }
        }
    }

    @JvmField
    var symbols: List<String> = arrayListOf()

    /**
     * Assigned in onCreate, which runs before initView, so it is set by the time collectTickers
     * reads it.
     */
    private lateinit var quoteCurrencies: List<String>

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> HomeExchangeTickerFragmentBinding
        get() = HomeExchangeTickerFragmentBinding::inflate

    private val tickersAdapter = TickerAdapter()

    private var tickersJob: Job? = null

    private val tickerViewModel: TickerViewModel by viewModels(ownerProducer = { ColaApplication.viewModelStoreOwner })

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        binding?.recyclerView?.apply {
            layoutManager = LinearLayoutManager(requireContext())
            isNestedScrollingEnabled = false
            setHasFixedSize(false)
            itemAnimator = null
            adapter = tickersAdapter
        }

        binding?.viewAll?.setOnClickListener {
            EventTracker.track("home_ex_list")
            ActivityNavigator.start(
                requireContext(),
                TickerContainerActivity.createIntent(
                    requireContext(),
                    "USDT"
                )
            )
        }

        // The button appears only at maxSymbols or more, for example with 6 symbols but not with
        // 5.
        binding?.viewAll?.isVisible = symbols.size >= maxSymbols

        // The quote currencies' flows are combined. Each emission replaces the whole adapter list
        // with all quotes' tickers, filtered by the current symbols.
        collectTickers()
    }

    private fun collectTickers() {
        // Cancelling first keeps a second call, from updateSymbols, from leaving two collectors
        // submitting lists to the same adapter.
        tickersJob?.cancel()
        tickersJob = viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Quotes with no entry in tickerFlows() are dropped. combine emits only after
                // every remaining flow has emitted once, and each emission is the flattened,
                // filtered lists of all quotes.
                combine(quoteCurrencies.mapNotNull { quote ->
                    tickerViewModel.tickerFlows()[quote]
                        ?.map { tickers -> tickers.filter { ticker -> ticker.symbol in symbols } }
                }) { lists -> lists.flatMap { it } }
                    .collect {
                        tickersAdapter.submitList(it)
                    }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getStringArrayList(EXTRA_SYMBOLS)?.let {
            symbols = it
        }
        // These placeholder rows hold only the symbol, so the list shows rows before any ticker
        // data arrives.
        tickersAdapter.submitList(symbols.map { SimpleTicker(it) }.toMutableList())
        quoteCurrencies = symbols.mapNotNull {
            // The quote is the text after the last underscore, so "ETH_BTC" gives "BTC". A symbol
            // without an underscore is used whole.
            it.split("_").lastOrNull()
        }.distinct()
    }

    override fun updateSymbols(symbols: List<String>) {
        this@ExchangeTickersFragment.symbols = symbols
        // Keeping the arguments in step means a recreated fragment restores the newest symbols,
        // not the original ones.
        arguments?.putStringArrayList(
            EXTRA_SYMBOLS,
            if (symbols is ArrayList) symbols else symbols.toCollection(ArrayList())
        )
        binding?.viewAll?.isVisible = symbols.size >= maxSymbols
        tickersAdapter.submitList(symbols.map { SimpleTicker(it) }.toMutableList())
        quoteCurrencies = symbols.mapNotNull {
            it.split("_").lastOrNull()
        }.distinct()
        // Without a view there is no viewLifecycleOwner to collect on. initView starts collection
        // once the view exists.
        if (view != null) collectTickers()
    }
}
