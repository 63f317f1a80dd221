/*
 * Keeps the coupons and one reference time in milliseconds. resetData replaces both and redraws
 * every row, while appendData adds a page at the end and announces only the inserted range. Each
 * bind builds the value line, the validity dates and the state text from the coupon and that time.
 * A row tap flips the isExpanding flag on the coupon bean itself, so the open or closed state is
 * kept with the data and comes back when the row is bound again.
 */
package com.jalnevik.coincola.ui.coupons

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.coupons.CouponBean
import com.jalnevik.coincola.databinding.ItemCouponBinding
import com.jalnevik.coincola.lib.utils.TimeUtil

/**
 * The coupon rows: what the coupon gives, its validity and, for an active one, the days left as of
 * the server's time. A tap shows or hides its rules.
 */
class CouponsListAdapter(private val context: Context) : RecyclerView.Adapter<CouponsListAdapter.ViewHolder>() {

    private val items = ArrayList<CouponBean>()
    /**
     * The time that every row's days-left figure is counted from. Each reset or append overwrites
     * it. Rows outside the range that was announced keep the text they got from the earlier time
     * until they are bound again.
     */
    private var now = 0L

    @SuppressLint("NotifyDataSetChanged")
    fun resetData(list: List<CouponBean>, currentTimestamp: Long) {
        items.clear()
        items.addAll(list)
        now = currentTimestamp
        notifyDataSetChanged()
    }

    fun appendData(list: List<CouponBean>, currentTimestamp: Long) {
        val start = items.size
        items.addAll(list)
        now = currentTimestamp
        // Only the new positions are announced. For example, 20 existing rows plus 10 appended
        // ones announce positions 20 through 29.
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemCouponBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val coupon = items[position]
        with(holder.binding) {
            tvValue.text = if (coupon.coupon_type == "DISCOUNT") {
                context.getString(R.string.coupon_discount, coupon.award_discount)
            } else {
                context.getString(R.string.coupon_award, coupon.award_amount, coupon.award_crypto_currency)
            }
            tvValidity.text = context.getString(R.string.coupon_validity,
                TimeUtil.format(coupon.validity_begin, "yyyy-MM-dd"), TimeUtil.format(coupon.validity_end, "yyyy-MM-dd"))
            // Coupons that are not active show no state, and an active one that has not begun
            // shows the not-started text. Otherwise the days left are the whole days from now to
            // validity_end, plus one. With 36 hours left, 129,600,000 / 86,400,000 = 1, shown as
            // 2; an end later the same day shows 1.
            tvState.text = when {
                coupon.status != "ACTIVE" -> ""
                now < coupon.validity_begin -> context.getString(R.string.coupon_not_started)
                else -> context.getString(R.string.coupon_days_left, (coupon.validity_end - now) / DAY_MS + 1)
            }
            // Rule texts that are null are dropped before joining, so a missing rule adds no blank
            // line.
            tvRules.text = listOfNotNull(coupon.user_rule_content, coupon.target_object_rule_content, coupon.trade_rule_content)
                .joinToString("\n")
            tvRules.visibility = if (coupon.isExpanding) View.VISIBLE else View.GONE
            root.setOnClickListener {
                // The flag lives on the bean, and the row is refreshed through the holder's
                // current position rather than the captured one, since later inserts may have
                // moved it.
                coupon.isExpanding = !coupon.isExpanding
                notifyItemChanged(holder.bindingAdapterPosition)
            }
        }
    }

    class ViewHolder(val binding: ItemCouponBinding) : RecyclerView.ViewHolder(binding.root)

    private companion object {
        /**
         * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
