/*
 * Keeps one list of LoanBean rows, replaced by setItems or grown by appendItems. The status given
 * to the constructor, not any field of the loan, decides whether the remaining and interest lines
 * show, so all rows of one adapter share that choice.
 */
package com.jalnevik.coincola.ui.wallet.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.LoanBean
import com.jalnevik.coincola.databinding.ItemLoanHistoryBinding
import com.jalnevik.coincola.lib.utils.TimeUtil

/**
 * The margin loans of one state (LENDING or REPAID): symbol, coin, date, amount borrowed, and for
 * a loan still lent what remains with its interest and rate.
 */
class LoanHistoryAdapter(private val loanStatus: String) : RecyclerView.Adapter<LoanHistoryAdapter.ViewHolder>() {

    private val items = ArrayList<LoanBean>()

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(list: List<LoanBean>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun appendItems(list: List<LoanBean>) {
        // For example, 20 rows plus 10 appended notify an insert of 10 starting at 20, so the
        // existing rows are not rebound.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemLoanHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        with(holder.binding) {
            // The string resource takes the symbol and then the coin as its two arguments.
            tvSymbol.text = context.getString(R.string.wallet_loan_coin, item.symbol, item.crypto_currency)
            tvTime.text = TimeUtil.format(item.created, "yyyy-MM-dd HH:mm")
            tvBorrowed.text = context.getString(R.string.wallet_loan_borrowed, item.borrowed)
            // Any status other than exactly "LENDING" hides both lines; their texts are still set
            // below.
            val lending = loanStatus == "LENDING"
            tvRemaining.visibility = if (lending) View.VISIBLE else View.GONE
            tvInterest.visibility = if (lending) View.VISIBLE else View.GONE
            tvRemaining.text = context.getString(R.string.wallet_loan_remaining, item.remaining)
            // Fills the interest and its rate, in that order, into the resource's arguments.
            tvInterest.text = context.getString(R.string.wallet_loan_interest, item.interest, item.interest_rate)
        }
    }

    class ViewHolder(val binding: ItemLoanHistoryBinding) : RecyclerView.ViewHolder(binding.root)
}
