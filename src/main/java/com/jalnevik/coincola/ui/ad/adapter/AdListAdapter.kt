package com.jalnevik.coincola.ui.ad.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.BaseAdvertisement
import com.jalnevik.coincola.bean.otc.advertise.GiftCardAdvertisement
import com.jalnevik.coincola.bean.otc.advertise.GiftCardTagBean
import com.jalnevik.coincola.databinding.EmptyStateBinding
import com.jalnevik.coincola.databinding.ItemAdListBinding
import com.jalnevik.coincola.support.base.BaseListAdapter

/**
 * The ads of one side of an OTC list (adPaymentType GENERAL or GIFT_CARD, tradeType the ads'
 * side). With no ads it shows the list's empty row. A row's tap opens the ad; its button does
 * too, unless the ad asks for identity verification, which goes to the action listener.
 */
class AdListAdapter(private val adPaymentType: String, private val tradeType: String) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = ArrayList<BaseAdvertisement>()
    private var itemClickListener: ((View?, Int) -> Unit)? = null
    private var actionClickListener: (() -> Unit)? = null
    private var emptyViewHolder: BaseListAdapter.BaseViewHolder<Unit, EmptyStateBinding>? = null
    private var adsVisible = true
    private var tagNames = emptyMap<String, String?>()

    fun setItemClickListener(listener: (View?, Int) -> Unit) {
        itemClickListener = listener
    }

    fun setActionClickListener(listener: () -> Unit) {
        actionClickListener = listener
    }

    fun setEmptyViewHolder(holder: BaseListAdapter.BaseViewHolder<Unit, EmptyStateBinding>) {
        emptyViewHolder = holder
    }

    /** Whether the empty row offers to publish an ad. */
    fun setAdsVisible(visible: Boolean) {
        adsVisible = visible
        emptyViewHolder?.binding?.btnPublish?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Names the gift-card ads' tags as the server's tag list does (GiftCardTagRepository). */
    fun setTagNames(tags: List<GiftCardTagBean>) {
        tagNames = tags.associate { it.key to it.name }
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun setData(list: List<BaseAdvertisement>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<BaseAdvertisement>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun isEmpty(): Boolean = items.isEmpty()

    fun getItem(position: Int): BaseAdvertisement? = items.getOrNull(position)

    override fun getItemCount(): Int = if (items.isEmpty() && emptyViewHolder != null) 1 else items.size

    override fun getItemViewType(position: Int): Int = if (items.isEmpty()) TYPE_EMPTY else TYPE_AD

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_EMPTY) {
            // One empty row is shared by the two sides' adapters; only one list shows it at a time.
            val view = emptyViewHolder!!.itemView
            (view.parent as? ViewGroup)?.removeView(view)
            return object : RecyclerView.ViewHolder(view) {}
        }
        return AdHolder(ItemAdListBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AdHolder) {
            holder.bind(items[position], position)
        } else {
            emptyViewHolder?.let {
                it.binding.btnPublish.visibility = if (adsVisible) View.VISIBLE else View.GONE
                it.bind(Unit, position)
            }
        }
    }

    private inner class AdHolder(val binding: ItemAdListBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(ad: BaseAdvertisement, position: Int) {
            val ctx = binding.root.context
            binding.tvAdvertiser.text = ad.advertiser?.name
            binding.tvPrice.text = "${ad.price.toPlainString()} ${ad.currency}"
            val ngn = (ad as? GiftCardAdvertisement)?.price_ngn
            binding.tvPriceNgn.visibility = if (ngn != null) View.VISIBLE else View.GONE
            binding.tvPriceNgn.text = ngn?.let { ctx.getString(R.string.ad_list_price_ngn, it) }
            binding.tvLimit.text = ctx.getString(
                R.string.ad_list_limit, ad.min_amount?.toPlainString() ?: "--",
                ad.max_amount?.toPlainString() ?: "--", ad.currency
            )
            binding.tvPayments.text = if (adPaymentType == "GIFT_CARD") {
                ((ad as? GiftCardAdvertisement)?.tags.orEmpty().map { tagNames[it] ?: it } + ad.payment_providers.map { it.abbreviated_name ?: it.name ?: it.key })
                    .joinToString(" · ")
            } else {
                ad.payment_providers.joinToString(" · ") { it.abbreviated_name ?: it.name ?: it.key }
            }
            // The user acts on the other side of the ad: a SELL ad is bought from.
            binding.btnAction.setText(if (tradeType == "SELL") R.string.buy else R.string.sell)
            binding.root.setOnClickListener { itemClickListener?.invoke(it, position) }
            binding.btnAction.setOnClickListener {
                if (ad.require_identification == true) actionClickListener?.invoke()
                else itemClickListener?.invoke(it, position)
            }
        }
    }

    companion object {
        private const val TYPE_AD = 0
        private const val TYPE_EMPTY = 1
    }
}
