/*
 * Builds the thresholds table of the publish explanation. ThresholdsAdapter binds rows flagged
 * isHead as a bold header and other rows as coin, BUY and SELL values. DividerDecoration reserves
 * a strip of heightPx below every item and paints it in the given colour.
 */
package com.jalnevik.coincola.ui.ad.dialog

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.ThresholdsViewData
import com.jalnevik.coincola.databinding.ItemThresholdsBinding

/**
 * The rows of the publish explanation: a header row, then each coin with its BUY and SELL
 * balance thresholds.
 */
class ThresholdsAdapter : RecyclerView.Adapter<ThresholdsAdapter.RowHolder>() {

    private val rows = ArrayList<ThresholdsViewData>()

    class RowHolder(val binding: ItemThresholdsBinding) : RecyclerView.ViewHolder(binding.root)

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<ThresholdsViewData>) {
        rows.clear()
        rows.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(ItemThresholdsBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = rows[position]
        with(holder.binding) {
            // Header rows take fixed string resources; other rows show the coin and its BUY and
            // SELL thresholds as given.
            if (row.isHead) {
                tvCoin.setText(R.string.ad_publish_explain_coin)
                tvBuy.setText(R.string.buy)
                tvSell.setText(R.string.sell)
            } else {
                tvCoin.text = row.crypto_currency
                tvBuy.text = row.thresholdBuy
                tvSell.text = row.thresholdSell
            }
            val style = if (row.isHead) Typeface.BOLD else Typeface.NORMAL
            // The typeface is set both ways because holders are recycled; a former header row
            // would otherwise stay bold.
            listOf(tvCoin, tvBuy, tvSell).forEach { it.setTypeface(null, style) }
        }
    }
}

/**
 * A line of the given height and colour under each row but the last.
 */
class DividerDecoration(private val heightPx: Int, @ColorInt color: Int) : RecyclerView.ItemDecoration() {

    /**
     * One Paint is reused by every onDraw call.
     */
    private val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The offset is applied to every item, the last included, so each gets heightPx of space
        // under it.
        outRect.set(0, 0, 0, heightPx)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // Fills each attached child's reserved strip, from the list's left padding to its
            // width less the right padding.
            c.drawRect(parent.paddingLeft.toFloat(), child.bottom.toFloat(),
                (parent.width - parent.paddingRight).toFloat(), (child.bottom + heightPx).toFloat(), paint)
        }
    }
}
