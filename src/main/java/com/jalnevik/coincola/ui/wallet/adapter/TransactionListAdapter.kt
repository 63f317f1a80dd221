/*
 * Rows come from setData, where null becomes empty, or are appended by addData. Each row binds the
 * type, a signed quantity and the time. A tap starts WalletDetailActivity with the intent built
 * for that item.
 */
package com.jalnevik.coincola.ui.wallet.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.bean.wallet.TransactionsBean
import com.jalnevik.coincola.databinding.ItemTransactionBinding
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.ui.wallet.WalletDetailActivity

/**
 * The ledger's rows: type, signed quantity with its coin, and time. A tap opens the entry's detail.
 */
class TransactionListAdapter(private val activity: Activity) : RecyclerView.Adapter<TransactionListAdapter.ViewHolder>() {

    private val items = ArrayList<TransactionsBean>()

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<TransactionsBean>?) {
        items.clear()
        items.addAll(list.orEmpty())
        notifyDataSetChanged()
    }

    fun addData(list: List<TransactionsBean>) {
        // For example, with 20 rows, adding 20 more notifies inserts at positions 20 to 39 only.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemTransactionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        with(holder.binding) {
            tvType.text = item.type
            // stripTrailingZeros followed by toPlainString turns 1.5000 into "1.5" and 100 into
            // "100" rather than "1E+2"; a null quantity shows "0".
            val quantity = item.quantity?.stripTrailingZeros()?.toPlainString() ?: "0"
            // Only a positive quantity gets "+". A negative one already carries "-" in its string,
            // and zero or null get no sign.
            tvQuantity.text = "${if (item.quantity?.signum() == 1) "+" else ""}$quantity ${item.crypto_currency}"
            tvTime.text = TimeUtil.format(item.created, "yyyy-MM-dd HH:mm")
            // The click captures the item bound at this time, so a recycled row opens the entry it
            // now shows.
            root.setOnClickListener { activity.startActivity(WalletDetailActivity.createIntent(activity, item)) }
        }
    }

    class ViewHolder(val binding: ItemTransactionBinding) : RecyclerView.ViewHolder(binding.root)
}
