/*
 * Card that shows one trading pair: base and quote names, last price, an approximate fiat value,
 * the percentage change and a small price graph. setSymbol fills the pair names from the symbol.
 * setTicker fills the prices and picks green or red from the change sign, applying that colour to
 * the price, the change text and the graph. Graph data and colour can also be set directly through
 * the graph passthrough methods.
 */
package com.jalnevik.coincola.ui.home.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.exchange.TickerBean
import com.jalnevik.coincola.support.TextFormatter
import com.jalnevik.coincola.databinding.ViewExchangeMarketBinding
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

class ExchangeMarketView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private val binding: ViewExchangeMarketBinding
    private var symbol: String? = null

    init {
        setBackgroundResource(R.drawable.bg_card_shadow)

        binding = ViewExchangeMarketBinding.inflate(LayoutInflater.from(context), this, false)
        addView(binding.root)
    }

    val hasGraphData: Boolean
        get() = binding.graph.hasValues

    fun setGraphColor(@ColorInt color: Int) {
        binding.graph.setColor(color)
    }

    fun setGraphPoints(floats: FloatArray) {
        binding.graph.setValues(floats)
    }

    @SuppressLint("SetTextI18n")
    fun setSymbol(symbol: String) {
        this.symbol = symbol

        // Expects "BASE_QUOTE", e.g. "BTC_USDT" becomes "BTC" and "/USDT"; a symbol without an
        // underscore makes m[1] throw.
        val m = symbol.split("_")

        binding.tvBase.text = m[0]
        binding.tvQuote.text = "/" + m[1]
    }

    fun setTicker(item: TickerBean?) {
        // A missing ticker or symbol shows placeholders and leaves colours and the graph
        // unchanged.
        if (item == null || item.symbol == null) {
            binding.tvPrice.text = "--"
            binding.tvFiatMoneyPrice.text = "--"
            binding.tvChangePercent.text = ""
            return
        }

        binding.tvPrice.text = TextFormatter.format(item.price)

        val currencyPrice = item.currencyPrice
        // Fiat value is the currency rate times the price. Rate 7.1 and price 2.5 give 17.75,
        // shown as "≈17.75" followed by the currency text; the scale is floored, so 17.759 still
        // shows 17.75.
        val fiatPrice = currencyPrice?.price?.let { BigDecimal(it).multiply(BigDecimal(item.price)) }
        val fiat = currencyPrice?.currency
        if (fiatPrice != null && fiat != null) {
            val price =
                "≈" + fiatPrice.setScale(2, RoundingMode.FLOOR).toPlainString() + fiat
            binding.tvFiatMoneyPrice.text = price
            binding.tvFiatMoneyPrice.visibility = VISIBLE
        } else {
            binding.tvFiatMoneyPrice.visibility = GONE
        }

        val color: Int
        // Zero change counts as a rise and is shown green.
        if (item.priceChangePercent >= 0) {
            color = ContextCompat.getColor(context, R.color.exchange_green_primary)
        } else {
            color = ContextCompat.getColor(context, R.color.exchange_red_primary)
        }

        binding.tvPrice.setTextColor(color)
        binding.tvChangePercent.setTextColor(color)
        binding.graph.setColor(color)

        // Change is a ratio multiplied by 100 with a US locale, so the decimal point is a dot.
        // 0.01234 becomes "+1.23%", -0.05 becomes "-5.00%", and zero gets no sign.
        var changePercent = String.format(Locale.US, "%.2f", item.priceChangePercent * 100) + "%"
        if (item.priceChangePercent > 0) {
            changePercent = "+$changePercent"
        }
        binding.tvChangePercent.text = TextFormatter.format(changePercent)
    }
}
