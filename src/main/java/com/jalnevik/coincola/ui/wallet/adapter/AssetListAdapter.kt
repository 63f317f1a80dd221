/*
 * Holds IAsset rows that setList replaces wholesale, and binds each row by its concrete type,
 * AssetItemBean or MarginSymbolAssetBean. A tap hands the view and the row's current position to
 * the listener. getItem lets the caller turn that position back into the asset, with null for a
 * position outside the list.
 */
package com.jalnevik.coincola.ui.wallet.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.bean.wallet.margin.MarginSymbolAssetBean
import com.jalnevik.coincola.databinding.ItemAssetBinding
import com.jalnevik.coincola.model.repository.wallet.IAsset

/**
 * The rows of an account's assets: a coin with its total, available and frozen quantities and its
 * value in the display fiat (OTC, EXCHANGE), or a margin pair with both sides' available quantities.
 */
class AssetListAdapter : RecyclerView.Adapter<AssetListAdapter.ViewHolder>() {

    private val items = ArrayList<IAsset>()
    private var listener: ((View, Int) -> Unit)? = null

    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: List<IAsset>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * getOrNull returns null rather than throwing for an out-of-range index such as -1.
     */
    fun getItem(position: Int): IAsset? = items.getOrNull(position)

    fun setOnItemClickListener(listener: (View, Int) -> Unit) {
        this.listener = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemAssetBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        with(holder.binding) {
            when (val item = items[position]) {
                is AssetItemBean -> {
                    tvCoin.text = item.cryptoCurrency
                    // getTotal may return null, which leaves the amount empty.
                    tvAmount.text = item.getTotal()?.toPlainString()
                    // The available and frozen quantities fill the string resource's two
                    // arguments, in that order.
                    tvDetail.text = context.getString(R.string.wallet_asset_available_frozen, item.available, item.holds)
                    // For example, fiatBalance 1234.5 with fiat USD shows "≈ 1234.5 USD"; a null
                    // balance sets null text, which hides the view below.
                    tvFiat.text = item.fiatBalance?.let { "≈ $it ${item.fiat}" }
                }
                is MarginSymbolAssetBean -> {
                    // For example, "BTC_USDT" shows as "BTC/USDT".
                    tvCoin.text = item.symbol.replace('_', '/')
                    tvAmount.text = "${item.base.available} ${item.base.cryptoCurrency}"
                    tvDetail.text = "${item.quote.available} ${item.quote.cryptoCurrency}"
                    tvFiat.text = null
                }
            }
            // Worked out after the branch, so both row types set visibility; margin rows, with
            // null text, hide the fiat line.
            tvFiat.visibility = if (tvFiat.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            // bindingAdapterPosition is read at click time, so it reflects moves made since the
            // row was bound.
            root.setOnClickListener { listener?.invoke(it, holder.bindingAdapterPosition) }
        }
    }

    class ViewHolder(val binding: ItemAssetBinding) : RecyclerView.ViewHolder(binding.root)
}
