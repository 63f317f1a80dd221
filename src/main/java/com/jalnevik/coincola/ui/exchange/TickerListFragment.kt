/*
 * Shows one row per symbol the remote config lists for the quote passed in the arguments. Rows
 * start as bare SimpleTicker placeholders and take live tickers once the shared TickerViewModel's
 * flow for that quote emits. The view model is scoped to the application-wide owner, so this list
 * shares its state with other screens. Collection runs only while the view is at least started,
 * and a refresh is requested each time the view is built.
 */
package com.jalnevik.coincola.ui.exchange

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.bean.exchange.SimpleTicker
import com.jalnevik.coincola.databinding.ExchangeTickerListBinding
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.support.base.ViewPagerBindingFragmentKT
import com.jalnevik.coincola.support.base.launchAndRepeatWithViewLifecycle
import com.jalnevik.coincola.ui.exchange.kline.KLineActivity
import com.jalnevik.coincola.ui.home.TickerAdapter
import com.jalnevik.coincola.ui.home.vm.TickerViewModel

/**
 * The tickers of one quote currency's pairs (the remote config's, each shown by its symbol until
 * its ticker loads); a row opens the pair's market.
 */
class TickerListFragment : ViewPagerBindingFragmentKT<ExchangeTickerListBinding>() {

    /**
     * Scoped to the application's owner, not to this fragment, so the ticker state is shared and
     * outlives this page.
     */
    private val tickerViewModel by viewModels<TickerViewModel>(ownerProducer = { ColaApplication.viewModelStoreOwner })
    private val adapter = TickerAdapter()

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> ExchangeTickerListBinding
        get() = ExchangeTickerListBinding::inflate

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        // The quote is required; newInstance always puts it in the arguments.
        val quote = requireArguments().getString(EXTRA_QUOTE)!!
        val symbols = AppConfig.instance.remoteConfig.getSymbols(quote)
        adapter.submitList(symbols.map { SimpleTicker(it) })
        // A tap opens the market screen for that row's symbol in the spot business type. A
        // position with no item does nothing.
        adapter.setOnItemClickListener { position ->
            adapter.getItem(position)?.let { startActivity(KLineActivity.newIntent(requireContext(), it.symbol, "EXCHANGE")) }
        }
        binding!!.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // No item animator, so frequent ticker updates redraw rows without change animations.
        binding!!.recyclerView.itemAnimator = null
        binding!!.recyclerView.adapter = adapter
        launchAndRepeatWithViewLifecycle(Lifecycle.State.STARTED) {
            // If the view model has no flow for this quote, nothing is collected and the
            // placeholders stay.
            tickerViewModel.tickerFlows()[quote]?.collect { tickers ->
                val loaded = tickers.associateBy { it.symbol }
                // Rows keep the order of the config's symbol list. Tickers for symbols outside it
                // are dropped, and symbols with no ticker fall back to placeholders. For example,
                // symbols [A_USDT, B_USDT] with only B loaded give [placeholder A, ticker B].
                adapter.submitList(symbols.map { loaded[it] ?: SimpleTicker(it) })
            }
        }
        tickerViewModel.refreshTickers()
    }

    companion object {
        private const val EXTRA_QUOTE = "quote"

        @JvmStatic
        fun newInstance(quote: String) = TickerListFragment().apply {
            arguments = Bundle().apply { putString(EXTRA_QUOTE, quote) }
        }
    }
}
