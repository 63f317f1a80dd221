/*
 * Shows the favourite pairs through SymbolListAdapter. create puts the dark flag into the
 * arguments, and onViewCreated reads it back when it builds the adapter. The list comes from a
 * FavoritesViewModel observed with the view's lifecycle. Each symbol is wrapped as a plain
 * SimpleTicker with no price, so rows show dashes for price and change. A tap looks the row up and
 * passes its symbol to the listener, if one is set.
 */
package com.jalnevik.coincola.ui.exchange.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.bean.exchange.SimpleTicker
import com.jalnevik.coincola.databinding.SymbolListBinding
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.support.base.BaseBindingFragmentKT
import com.jalnevik.coincola.ui.home.vm.FavoritesViewModel

/**
 * The pair picker's Favorites page: the favourite pairs; a tap picks one. The listener defaults to
 * none in the copy the system makes again after a rotation or a restore, which its
 * SelectSymbolDialog then closes.
 */
class FavoriteSymbolListFragment(
    private val onSymbolSelectedListener: SymbolSelectListener? = null
) : BaseBindingFragmentKT<SymbolListBinding>() {

    companion object {
        /**
         * The key for the dark flag. requireArguments throws if the fragment was built without
         * arguments, which create always sets.
         */
        private const val EXTRA_DARK = "is_dark"

        @JvmStatic
        fun create(listener: SymbolSelectListener, isDark: Boolean) = FavoriteSymbolListFragment(listener).apply {
            arguments = Bundle().apply { putBoolean(EXTRA_DARK, isDark) }
        }
    }

    /**
     * The owner is the application's store, so these favourites are the same state other screens
     * see, and the state outlives this fragment.
     */
    private val favoritesViewModel by viewModels<FavoritesViewModel>(ownerProducer = {
        ColaApplication.viewModelStoreOwner
    })

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = SymbolListAdapter(requireActivity() as BaseActivity, favoritesViewModel,
            requireArguments().getBoolean(EXTRA_DARK), lifecycleScope)
        // The position can be NO_POSITION. getItem then returns null and nothing is sent.
        adapter.setOnItemClickListener { position ->
            (adapter.getItem(position) as SimpleTicker?)?.symbol?.let { onSymbolSelectedListener?.onSymbolSelected(it) }
        }
        binding!!.root.adapter = adapter
        binding!!.root.layoutManager = LinearLayoutManager(requireContext())
        // Each change replaces the whole list. Observing with viewLifecycleOwner stops the updates
        // once the view is destroyed.
        favoritesViewModel.favorites.observe(viewLifecycleOwner) { symbols -> adapter.submitList(symbols.map { SimpleTicker(it) }) }
    }
}
