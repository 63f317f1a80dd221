/*
 * Shows a user's ads as two-line rows from a private list that setItems replaces. The profile
 * passed in supplies the owner's name for every row's title; if the profile is null, the name is
 * left empty.
 */
package com.jalnevik.coincola.ui.personal

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.bean.user.UserProfileBean
import com.jalnevik.coincola.databinding.ItemPersonalRowBinding

/**
 * A user's ads: side and coin, then price and limits in the fiat currency.
 */
class AdvertisementAdapter(private val profile: UserProfileBean?) :
    RecyclerView.Adapter<AdvertisementAdapter.Holder>() {

    private val items = ArrayList<MyAdvertisementItemBean>()

    fun setItems(list: List<MyAdvertisementItemBean>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemPersonalRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val ad = items[position]
        // The title gives the side, the coin and then the owner's name, for example "SELL BTC ·
        // name".
        holder.binding.tvTitle.text = "${ad.type} ${ad.crypto_currency} · ${profile?.name.orEmpty()}"
        // Shows the price and currency, then the min to max limits; toPlainString keeps each
        // number out of exponent form.
        holder.binding.tvDetail.text = "${ad.price.toPlainString()} ${ad.currency}  " +
                "${ad.min_amount.toPlainString()} - ${ad.max_amount.toPlainString()}"
    }

    class Holder(val binding: ItemPersonalRowBinding) : RecyclerView.ViewHolder(binding.root)
}
