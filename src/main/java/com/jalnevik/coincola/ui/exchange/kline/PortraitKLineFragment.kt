/*
 * Sets up the market view, the candle list, the interval tabs and the favourite and share buttons.
 * It adds three child pages once and switches between them by hiding every child except the
 * selected tab's. KLineViewModel is built per fragment from the injected repository and this
 * symbol, while favourites come from a store shared beyond this screen. After setup, two
 * coroutines tied to the view's lifecycle run helpers that are each given this fragment and the
 * started state. One helper is named for the k-line state; the other, for the ticker, can reach
 * updateTicker.
 */
package com.jalnevik.coincola.ui.exchange.kline

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.exchange.TickerBean
import com.jalnevik.coincola.databinding.FragmentPortraitKlineBinding
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.model.repository.exchange.MarketDataRepository
import com.jalnevik.coincola.support.base.BaseBindingFragmentKT
import com.jalnevik.coincola.ui.common.ScreenShotShareActivity
import com.jalnevik.coincola.ui.exchange.vm.KLineViewModel
import com.jalnevik.coincola.ui.home.vm.FavoritesViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * A pair's market: its ticker, the candles of the chosen interval, the favourite star, a
 * screenshot to share, and the tabs order book, trades and introduction.
 */
class PortraitKLineFragment : BaseBindingFragmentKT<FragmentPortraitKlineBinding>(), Injectable {

    @Inject
    lateinit var market: MarketDataRepository

    /**
     * Read from the arguments on each access. newInstance always sets the symbol; without it this
     * throws.
     */
    val symbol: String get() = requireArguments().getString("symbol")!!

    /**
     * Created on first access from the injected market and the symbol, so injection must be done
     * before the first use.
     */
    val viewModel: KLineViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = KLineViewModel(market, symbol) as T
        }
    }

    /**
     * Scoped to the owner this provider returns rather than to the fragment, so the favourites
     * state is shared with other screens.
     */
    val favoritesViewModel: FavoritesViewModel by viewModels(ownerProducer = AppViewModelStoreOwnerProvider)

    val kChartAdapter = KChartAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = binding!!
        binding.marketView.setSymbol(symbol)
        binding.rvKline.layoutManager = LinearLayoutManager(context)
        binding.rvKline.adapter = kChartAdapter
        // Tabs follow the order of INTERVALS. The one equal to the current interval is selected as
        // it is added, so a recreated view shows the remembered interval. The listener is added
        // afterwards, so this first selection does not call setInterval.
        KLineViewModel.INTERVALS.forEach { binding.intervalTabs.addTab(binding.intervalTabs.newTab().setText(it), it == viewModel.intervalFlow.value) }
        binding.intervalTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Tab position indexes INTERVALS, which holds because the tabs were added in that
            // order.
            override fun onTabSelected(tab: TabLayout.Tab) = viewModel.setInterval(KLineViewModel.INTERVALS[tab.position])
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // The star follows the favourites list, checked by whether this symbol is in it.
        favoritesViewModel.favorites.observe(viewLifecycleOwner) { binding.favoriteButton.setFavorite(symbol in it) }
        binding.favoriteButton.setOnFavoriteChangeListener { add ->
            viewLifecycleOwner.lifecycleScope.launch { FavoriteToggleUpdater(add, this@PortraitKLineFragment).run() }
        }
        binding.btnShare.setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch {
                // The screenshot is saved inside a coroutine, and its file URI is handed to the
                // share screen only after saving finishes.
                val file = ScreenShotSaver(this@PortraitKLineFragment).save()
                startActivity(ScreenShotShareActivity.createIntent(requireContext(), Uri.fromFile(file), "screenshot", "kline"))
            }
        }

        // Child fragments survive view recreation in the child fragment manager, so they are added
        // only once. commitNow makes them present before showTab reads the list below.
        if (childFragmentManager.fragments.isEmpty()) {
            childFragmentManager.beginTransaction()
                .add(R.id.container, OrderBookFragment.newInstance(symbol))
                .add(R.id.container, TransactionFragment.newInstance(symbol))
                .add(R.id.container, IntroductionFragment.newInstance(symbol))
                .commitNow()
        }
        // Tab order must match the order the children were added, because showTab matches a tab's
        // position to the child's index in childFragmentManager.fragments.
        listOf(R.string.exchange_kline_order_book, R.string.exchange_kline_trades, R.string.exchange_kline_introduction)
            .forEach { binding.tabLayout.addTab(binding.tabLayout.newTab().setText(it)) }
        // Both listeners are notified on each selection.
        binding.tabLayout.addOnTabSelectedListener(TabSelectedListener())
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The first tab added is selected without telling the listener, so this call applies it
        // and shows the order book.
        showTab(binding.tabLayout.selectedTabPosition)

        // Both helpers run in the view's lifecycle scope, so they end when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch { KLineStateLaunchRunner(this@PortraitKLineFragment, Lifecycle.State.STARTED, this@PortraitKLineFragment).run() }
        viewLifecycleOwner.lifecycleScope.launch { TickerLifecycleLauncher(this@PortraitKLineFragment, Lifecycle.State.STARTED, this@PortraitKLineFragment).run() }
    }

    private fun showTab(position: Int) {
        val transaction = childFragmentManager.beginTransaction()
        // Shows the child at the selected index and hides the rest. For example, position 1 shows
        // trades and hides the order book and introduction.
        childFragmentManager.fragments.forEachIndexed { i, f: Fragment -> if (i == position) transaction.show(f) else transaction.hide(f) }
        transaction.commit()
    }

    fun updateTicker(ticker: TickerBean?) {
        // Once the view is gone the binding is null and the update is dropped.
        binding?.marketView?.setTicker(ticker)
    }

    companion object {
        @JvmStatic
        fun newInstance(symbol: String) = PortraitKLineFragment().apply {
            arguments = Bundle().apply { putString("symbol", symbol) }
        }
    }
}
