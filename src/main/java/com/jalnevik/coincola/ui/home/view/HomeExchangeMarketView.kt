/*
 * Shows one market row: the coin part of an underscore-separated symbol, the ticker price, that
 * price converted into another currency, and the signed change with a green or red badge.
 * setSymbol and setTicker work independently, and setTicker can be called again with fresh data. A
 * null ticker, or a ticker with a null symbol, puts placeholders in the price fields.
 */
package com.jalnevik.coincola.ui.home.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.exchange.TickerBean
import com.jalnevik.coincola.support.TextFormatter
import com.jalnevik.coincola.databinding.HomeExchangeMarketViewBinding
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.jvm.JvmOverloads

class HomeExchangeMarketView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Inflated with attachToRoot false and then added in init, so the binding's root becomes this
     * FrameLayout's only child.
     */
    private val binding = HomeExchangeMarketViewBinding.inflate(LayoutInflater.from(context), this, false)
    private var symbol: String? = null

    init {
        addView(binding.root)
    }


    fun setSymbol(symbol: String) {
        this.symbol = symbol
        // Only the part before the first underscore is shown. A symbol with no underscore is shown
        // whole.
        val cs = symbol.split("_")
        binding.tvCoin.text = TextFormatter.format(cs[0])
    }


    fun setTicker(item: TickerBean?) {
        val ticker = item?.symbol
        if (null == item || null == ticker) {
            binding.tvPriceChangePercent.text = "--"
            binding.tvPrice.text = "--"
            binding.tvPriceCurrency.text = ""
            return
        }
        binding.tvPrice.text = TextFormatter.format(item!!.price)

        val currencyPrice = item.currencyPrice
        val priceStr = currencyPrice?.price
        // The converted value is the rate times the ticker price, multiplied as BigDecimal values
        // so no binary rounding enters before the scale is set.
        val price = if (currencyPrice == null || priceStr == null) null else
            BigDecimal(priceStr).multiply(BigDecimal(item.price))

        val coin = currencyPrice?.currency
        if (price == null || coin == null) {
            binding.tvPriceCurrency.visibility = View.INVISIBLE
        } else {
            // FLOOR truncates toward negative infinity, so 12.349 becomes "12.34" before the
            // currency code is appended.
            val valStr = price!!.setScale(2, RoundingMode.FLOOR)!!.toPlainString() + coin
            binding.tvPriceCurrency.text = valStr
            binding.tvPriceCurrency.visibility = View.VISIBLE
        }
        // The change is a fraction, so 0.0523 shows as "5.23%" and a positive value gets a leading
        // plus. Zero stays unsigned but still takes the green badge below.
        var zhangdie = String.format(Locale.US,"%.2f", item.priceChangePercent * 100) + "%"
        if (item.priceChangePercent > 0) zhangdie = "+$zhangdie"
        binding.tvPriceChangePercent.text = zhangdie

        if (item.priceChangePercent >= 0) {
            binding.tvPriceChangePercent.setBackgroundResource(R.drawable.shape_home_exchange_market_btn_green)
        } else {
            binding.tvPriceChangePercent.setBackgroundResource(R.drawable.shape_home_exchange_market_btn_red)
        }

    }
}
