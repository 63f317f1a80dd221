/*
 * Two view types share one run of positions: positions 0 to items.size - 1 bind items, and
 * position items.size is a footer that calls onViewAllClick. setData, addData and clear all rebind
 * the whole list; after clear the footer goes too, since an empty list has no rows. Item taps pass
 * the item and its current position to onItemClick.
 */
package com.jalnevik.coincola.ui.wallet.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.TransferHistoryItemBean
import com.jalnevik.coincola.databinding.ItemTransferHistoryBinding
import com.jalnevik.coincola.databinding.ItemTransferHistoryViewAllBinding
import com.jalnevik.coincola.lib.utils.TimeUtil

/**
 * The deposits and withdrawals of one account: type, status, quantity and time, each row opening
 * its details; below a list that is not empty, a last row that opens the whole ledger.
 */
class TransferHistoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = ArrayList<TransferHistoryItemBean>()
    /**
     * Both callbacks default to no-ops, so taps before a listener is set do nothing.
     */
    private var onViewAllClick: () -> Unit = {}
    private var onItemClick: (TransferHistoryItemBean, Int) -> Unit = { _, _ -> }

    fun setOnViewAllClick(listener: () -> Unit) {
        onViewAllClick = listener
    }

    fun setOnItemClick(listener: (TransferHistoryItemBean, Int) -> Unit) {
        onItemClick = listener
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<TransferHistoryItemBean>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addData(list: List<TransferHistoryItemBean>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * For example, 5 items give 6 rows, with positions 0 to 4 as items and 5 as the footer; 0
     * items give 0 rows and no footer.
     */
    override fun getItemCount(): Int = if (items.isEmpty()) 0 else items.size + 1

    /**
     * Must agree with getItemCount: the footer is exactly the position one past the last item.
     */
    override fun getItemViewType(position: Int): Int = if (position == items.size) VIEW_ALL else ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_ALL) {
            ViewAllHolder(ItemTransferHistoryViewAllBinding.inflate(inflater, parent, false))
        } else {
            ViewHolder(ItemTransferHistoryBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer has nothing to bind but its click; returning here keeps it from indexing
        // items.
        if (holder is ViewAllHolder) {
            holder.itemView.setOnClickListener { onViewAllClick() }
            return
        }
        val item = items[position]
        val context = holder.itemView.context
        with((holder as ViewHolder).binding) {
            // The sign depends only on the suffix. A type such as "INTERNAL_WITHDRAW" gets "-",
            // and every other type gets "+", including unknown types, which also take the external
            // deposit label.
            val withdraw = item.transfer_type.endsWith("WITHDRAW")
            tvType.setText(when (item.transfer_type) {
                "INTERNAL_DEPOSIT" -> R.string.wallet_transfer_type_internal_deposit
                "INTERNAL_WITHDRAW" -> R.string.wallet_transfer_type_internal_withdraw
                "EXTERNAL_WITHDRAW" -> R.string.wallet_transfer_type_external_withdraw
                else -> R.string.wallet_transfer_type_external_deposit
            })
            // Any status not listed, including null, shows as pending.
            tvStatus.setText(when (item.status) {
                "SUCCEEDED" -> R.string.wallet_transfer_status_completed
                "CANCELLED" -> R.string.wallet_transfer_status_canceled
                "REJECTED" -> R.string.wallet_transfer_status_rejected
                "CONFIRMING" -> R.string.wallet_transfer_status_confirming
                else -> R.string.wallet_transfer_status_pending
            })
            // For example, a withdrawal of quantity 2 in USDT fills the resource with "-2" and
            // "USDT".
            tvQuantity.text = context.getString(
                R.string.wallet_transfer_quantity, (if (withdraw) "-" else "+") + item.quantity, item.crypto_currency
            )
            tvTime.text = TimeUtil.format(item.created, "yyyy-MM-dd HH:mm")
            // The position is read at click time, so it reflects the row's current place.
            root.setOnClickListener { onItemClick(item, holder.bindingAdapterPosition) }
        }
    }

    class ViewHolder(val binding: ItemTransferHistoryBinding) : RecyclerView.ViewHolder(binding.root)

    class ViewAllHolder(binding: ItemTransferHistoryViewAllBinding) : RecyclerView.ViewHolder(binding.root)

    private companion object {
        /**
         * View type ids; they only need to differ from each other.
         */
        const val ITEM = 0
        const val VIEW_ALL = 1
    }
}
