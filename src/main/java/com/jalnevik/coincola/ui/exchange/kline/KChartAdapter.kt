/*
 * Receives candles oldest first and keeps a reversed view of them, so position 0 is the newest
 * candle. Values are shown as the strings the beans hold. They are parsed as decimals only to
 * compare close with open.
 */
package com.jalnevik.coincola.ui.exchange.kline

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.exchange.CandlestickBean
import com.jalnevik.coincola.databinding.ExchangeKlineCandleItemBinding
import com.jalnevik.coincola.lib.utils.TimeUtil
import java.math.BigDecimal

/**
 * The candles, newest first: start time, open, high, low, close and volume, green when the
 * candle closed at or above its open, red below.
 */
class KChartAdapter : RecyclerView.Adapter<KChartAdapter.Holder>() {

    private var candles: List<CandlestickBean> = emptyList()

    class Holder(val binding: ExchangeKlineCandleItemBinding) : RecyclerView.ViewHolder(binding.root)

    /** data is oldest first, as the chart's. */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(data: List<CandlestickBean>) {
        // asReversed returns a view over data rather than a copy, so later changes to that list
        // show up here as well.
        candles = data.asReversed()
        notifyDataSetChanged()
    }

    fun getItem(position: Int): CandlestickBean = candles[position]

    override fun getItemCount(): Int = candles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ExchangeKlineCandleItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val candle = candles[position]
        // Compared as decimals, so open "100.0" and close "100" count as equal, which is a rise
        // and shown green. A string that is not a number throws here.
        val rise = BigDecimal(candle.close) >= BigDecimal(candle.open)
        val color = ContextCompat.getColor(holder.itemView.context, if (rise) R.color.chart_green else R.color.chart_red)
        with(holder.binding) {
            tvTime.text = TimeUtil.format(candle.timestamp, "MM-dd HH:mm")
            tvOpen.text = candle.open
            tvHigh.text = candle.high
            tvLow.text = candle.low
            tvClose.text = candle.close
            tvVolume.text = candle.volume
            // Only the four prices are tinted; the time and volume keep their default color.
            listOf(tvOpen, tvHigh, tvLow, tvClose).forEach { it.setTextColor(color) }
        }
    }
}
