/*
 * Binds symbol rows from a list that submitList replaces wholesale, redrawing every row.
 * onBindViewHolder sets each row's colours, text and two click handlers from the item and the dark
 * flag. Price and change are filled only when the item is a TickerBean. The star reads and toggles
 * favourites through the FavoritesViewModel. A row tap hands its current adapter position to the
 * listener, which calls getItem to find the row.
 */
package com.jalnevik.coincola.ui.exchange.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.exchange.SimpleTicker
import com.jalnevik.coincola.bean.exchange.TickerBean
import com.jalnevik.coincola.databinding.ItemSymbolTickerBinding
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.ui.home.vm.FavoritesViewModel
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

/**
 * The pairs of a symbol list: a star that takes the pair in or out of the favourites, the pair,
 * its price and 24-hour change (green up, red down), in light or dark colours. An item that is
 * only a symbol shows dashes.
 */
class SymbolListAdapter(
    private val activity: BaseActivity,
    private val favoritesViewModel: FavoritesViewModel,
    private val isDark: Boolean,
    @Suppress("UNUSED_PARAMETER") scope: CoroutineScope
) : RecyclerView.Adapter<SymbolListAdapter.Holder>() {

    /**
     * submitList stores a copy, so later changes to the caller's list do not alter the rows shown.
     */
    private var items: List<SimpleTicker> = emptyList()
    private var listener: ((Int) -> Unit)? = null

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    fun getItem(position: Int): SimpleTicker? = items.getOrNull(position)

    fun submitList(list: List<SimpleTicker>) {
        items = list.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemSymbolTickerBinding.inflate(LayoutInflater.from(activity), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val ticker = item as? TickerBean
        val b = holder.binding
        // Row text is white on black when dark and black on white otherwise. The change text and
        // the star get their own colours below.
        val text = activity.getColor(if (isDark) R.color.white else R.color.text_black)
        b.root.setBackgroundColor(activity.getColor(if (isDark) R.color.text_black else R.color.white))
        b.tvSymbol.setTextColor(text)
        b.tvPrice.setTextColor(text)
        // "BTC_USDT" is shown as "BTC/USDT".
        b.tvSymbol.text = item.symbol.replace("_", "/")
        b.tvPrice.text = ticker?.price ?: "--"
        // priceChangePercent is a fraction. For example, 0.0123 shows as "+1.23%" and -0.05 as
        // "-5.00%". Locale.US keeps the dot as the decimal point.
        b.tvChange.text = if (ticker == null) "--" else String.format(Locale.US, "%+.2f%%", ticker.priceChangePercent * 100)
        b.tvChange.setTextColor(activity.getColor(
            if ((ticker?.priceChangePercent ?: 0.0) < 0) R.color.exchange_red_primary else R.color.exchange_green_primary))
        // The star is read at bind time. It changes on screen once the row is bound again, for
        // example after a new submitList.
        b.tvFavorite.text = if (favoritesViewModel.isFavorite(item.symbol)) "★" else "☆"
        b.tvFavorite.setTextColor(activity.getColor(R.color.blue_primary))
        // The item is captured at bind time, so the toggle acts on the pair this row showed when
        // it was bound.
        b.tvFavorite.setOnClickListener { favoritesViewModel.setFavorite(item.symbol, !favoritesViewModel.isFavorite(item.symbol)) }
        // The position is read at click time, so it follows moved rows. It may be NO_POSITION,
        // which getItem turns into null.
        b.root.setOnClickListener { listener?.invoke(holder.bindingAdapterPosition) }
    }

    class Holder(val binding: ItemSymbolTickerBinding) : RecyclerView.ViewHolder(binding.root)
}
