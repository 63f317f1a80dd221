/*
 * Shows a list of trading symbols for one quote, first as symbol-only rows and then as live
 * tickers. onCreate reads the arguments, builds the adapter with placeholder rows and asks the
 * shared ticker view model to refresh. onViewCreated attaches the adapter and collects that
 * quote's ticker flow, filtered to this fragment's symbols. Any favorites change redraws every
 * row, and a tap passes the row's symbol to the listener if one is set.
 */
package com.jalnevik.coincola.ui.exchange.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.bean.exchange.SimpleTicker
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.support.base.BaseBindingFragmentKT
import com.jalnevik.coincola.ui.home.vm.FavoritesViewModel
import com.jalnevik.coincola.ui.home.vm.TickerViewModel
import com.jalnevik.coincola.databinding.SymbolListBinding
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

// The listener defaults to none in the copy the system makes again after a rotation or a restore,
// which its SelectSymbolDialog then closes.
class SymbolListFragment(
    private val onSymbolSelectedListener: SymbolSelectListener? = null

) : BaseBindingFragmentKT<SymbolListBinding>() {

    /**
     * Argument keys that newInstance writes and onCreate reads.
     */
    companion object {
        private const val EXTRA_QUOTE = "quote"
        private const val EXTRA_SYMBOLS = "symbols"
        private const val EXTRA_DARK = "is_dark"

        @JvmStatic
        fun newInstance(
            quote: String,
            symbols: ArrayList<String>? = null,
            onSymbolSelectedListener: SymbolSelectListener,
            isDark: Boolean
        ): SymbolListFragment {
            // The listener goes through the constructor because a Bundle cannot hold it. The
            // symbols key is left out when symbols is null, so onCreate falls back to remote
            // config.
            val fragment = SymbolListFragment(onSymbolSelectedListener)
            val args = Bundle()
            args.putString(EXTRA_QUOTE, quote)
            args.putBoolean(EXTRA_DARK, isDark)
            symbols?.let { args.putStringArrayList(EXTRA_SYMBOLS, it) }
            fragment.arguments = args
            return fragment
        }
    }


    // Both view models are scoped to the application-wide ViewModelStoreOwner
    private val tickerViewModel by viewModels<TickerViewModel>(ownerProducer = {
        ColaApplication.viewModelStoreOwner
    })
    private val favoritesViewModel by viewModels<FavoritesViewModel>(ownerProducer = {
        ColaApplication.viewModelStoreOwner
    })


    lateinit var quote: String
    lateinit var adapter: SymbolListAdapter

    var symbols: List<String> = ArrayList()
    private var isDark: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the quote argument is missing; newInstance always writes it.
        quote = requireArguments().getString(EXTRA_QUOTE)!!
        isDark = requireArguments().getBoolean(EXTRA_DARK)
        symbols = requireArguments().getStringArrayList(EXTRA_SYMBOLS)
            ?: AppConfig.instance.remoteConfig.getSymbols(quote)
        adapter = SymbolListAdapter(requireActivity() as BaseActivity, favoritesViewModel, isDark, lifecycleScope)
        // Rows holding only the symbol show the list before any ticker data arrives.
        adapter.submitList(symbols.map {
            SimpleTicker(it)
        })
        adapter.setOnItemClickListener {
            // The cast is to a nullable type, so a missing row gives no symbol and nothing is
            // reported.
            val item = adapter.getItem(it) as SimpleTicker?
            item?.symbol?.let { it1 -> onSymbolSelectedListener?.onSymbolSelected(it1) }
        }
        // Runs in onCreate, so it runs once per fragment instance, not once per view.
        tickerViewModel.refreshTickers()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding!!.root.adapter = adapter
        binding!!.root.layoutManager = LinearLayoutManager(requireContext())
        binding!!.root.setHasFixedSize(true)
        // 观察数据并更新 Adapter
        viewLifecycleOwner.lifecycleScope.launch {
            // With CREATED, collection keeps running while the view is stopped and is cancelled
            // only when the view is destroyed.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.CREATED) {
                // If there is no flow for this quote, nothing is collected. An empty filtered list
                // is skipped so the placeholder rows stay. With symbols [A, C] and tickers A, B,
                // C, the adapter gets [A, C].
                tickerViewModel.tickerFlows()[quote]
                    ?.map { tickers -> tickers.filter { it.symbol in symbols } }
                    ?.collect { list -> if (list.isNotEmpty()) adapter.submitList(list) }
            }
        }
        // Favorites are not part of the submitted list, so every row is redrawn on any change.
        favoritesViewModel.favorites.observe(viewLifecycleOwner) {
            adapter.notifyDataSetChanged()
        }
    }
}
