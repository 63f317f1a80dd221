/*
 * Shows one transfer as a fixed two-row timeline: row 0 is the submission at the creation time,
 * and row 1 is the current status at the last update time with any reason the server gives. Both
 * rows read the single bean passed to the constructor.
 */
package com.jalnevik.coincola.ui.wallet.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.TransferHistoryItemBean
import com.jalnevik.coincola.databinding.ItemTransferTimelineBinding
import com.jalnevik.coincola.lib.utils.TimeUtil

/**
 * The status timeline of one transfer: submitted when it was created, then where it stands now
 * (as of its last update), with the reason the server gives for a review or a failure.
 */
class TransferHistoryItemAdapter(private val item: TransferHistoryItemBean) :
    RecyclerView.Adapter<TransferHistoryItemAdapter.ViewHolder>() {

    /**
     * There are always two rows, whatever the status, so a transfer that has not moved on still
     * shows a pending row 1.
     */
    override fun getItemCount(): Int = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemTransferTimelineBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        with(holder.binding) {
            if (position == 0) {
                tvStep.setText(R.string.wallet_transfer_submitted)
                tvTime.text = TimeUtil.format(item.created, "yyyy-MM-dd HH:mm")
                // The reason is cleared because holders are recycled: a holder that last showed
                // row 1 would otherwise keep its reason text here.
                tvReason.text = ""
                return
            }
            // Any status outside the four listed reads as pending, e.g. "PROCESSING" shows the
            // pending text.
            tvStep.text = context.getString(when (item.status) {
                "SUCCEEDED" -> R.string.wallet_transfer_status_completed
                "CANCELLED" -> R.string.wallet_transfer_status_canceled
                "REJECTED" -> R.string.wallet_transfer_status_rejected
                "CONFIRMING" -> R.string.wallet_transfer_status_confirming
                else -> R.string.wallet_transfer_status_pending
            })
            tvTime.text = TimeUtil.format(item.updated, "yyyy-MM-dd HH:mm")
            // A failure reason wins over a review reason. When both are null the text is set
            // empty, which also clears a recycled row.
            tvReason.text = item.transfer_failed_reason_message ?: item.review_waiting_reason_message ?: ""
        }
    }

    class ViewHolder(val binding: ItemTransferTimelineBinding) : RecyclerView.ViewHolder(binding.root)
}
