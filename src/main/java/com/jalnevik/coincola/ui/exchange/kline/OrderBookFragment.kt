/*
 * Shows a live order book of up to twenty ask rows and twenty bid rows for one trading pair.
 * onViewCreated reads the symbol argument and its price precision, inflates the rows, and
 * subscribes to depth updates with delayed retries. Each emitted DepthBean goes to
 * bindDepthDataToView, which fills the rows and scales each side's bars to that side's largest
 * volume. onDestroyView cancels the collector and unsubscribes with the same symbol, level and
 * precision, so onViewCreated must run first to set both shared fields.
 */
package com.jalnevik.coincola.ui.exchange.kline

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.exchange.DepthBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.config.RemoteConfig
import com.jalnevik.coincola.model.repository.exchange.MarketDataRepository
import com.jalnevik.coincola.support.base.BaseBindingFragmentKT
import com.jalnevik.coincola.utils.formatNumber
import com.jalnevik.coincola.view.ProgressLayout
import com.jalnevik.coincola.databinding.OrderBookBinding
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch

class OrderBookFragment : BaseBindingFragmentKT<OrderBookBinding>(), Injectable {

    @Inject
    @Named("market")
    lateinit var marketDataSource: MarketDataRepository

    /**
     * Holds the collector started in onViewCreated, and onDestroyView cancels it.
     */
    private var subscribeJob: Job? = null

    private val remoteConfig: RemoteConfig = AppConfig.instance.remoteConfig

    /**
     * Set from the "symbol" argument in onViewCreated, so reading it before then throws.
     */
    private lateinit var symbol: String

    /**
     * Keeps the four views of one inflated row, looked up once, so each update only sets their
     * values.
     */
    inner class DepthRow(view: View) {
        var position: TextView = view.findViewById(R.id.tv_position)
        var price: TextView = view.findViewById(R.id.tv_price)
        var quantity: TextView = view.findViewById(R.id.tv_qty)
        var progressLayout: ProgressLayout = view.findViewById(R.id.progress_layout)
    }

    /**
     * Each array gets DEPTH_LEVEL rows in onViewCreated before collection starts, which is why the
     * !! reads in bindDepthDataToView hold.
     */
    private lateinit var depthBuy: Array<DepthRow?>
    private lateinit var depthSell: Array<DepthRow?>

    /**
     * Price scale from remote config. It is sent with subscribe and unsubscribe and compared
     * against every update.
     */
    private var pricePrecision = 0

    companion object {
        /**
         * Number of rows per side, and the depth level requested from the repository.
         */
        private const val DEPTH_LEVEL = 20
        @JvmStatic
        fun newInstance(symbol: String) =
            OrderBookFragment().apply {
                arguments = Bundle().apply {
                    putString("symbol", symbol)
                }
            }
    }

    private fun bindDepthDataToView(depthBean: DepthBean) {
        // Drops any update whose symbol or precision differs from this screen's, for example a
        // message left over from another subscription.
        if (symbol != depthBean.symbol || depthBean.price_precision != pricePrecision) {
            return
        }
        // Float.MIN_VALUE is the smallest positive float, so a side with no levels still gets a
        // range maximum just above zero rather than zero.
        var buyMaxVolume = Float.MIN_VALUE
        var sellMaxVolume = Float.MIN_VALUE
        for (i in depthSell.indices) {
            val row = depthSell[i]!!
            // Rows beyond the received levels show "--" and an empty bar, so 5 asks leave rows 6
            // to 20 blank.
            if (i < depthBean.asks.size) {
                val ask = depthBean.asks[i]
                row.price.text = ask.price
                // The quantity text is formatted with formatNumber(5), but the bar takes the
                // unformatted volume.
                row.quantity.text = ask.volume.toDouble().formatNumber(5)
                val volume = ask.volume.toFloat()
                sellMaxVolume = volume.coerceAtLeast(sellMaxVolume)
                row.progressLayout.progress = volume
            } else {
                row.price.text = "--"
                row.quantity.text = "--"
                row.progressLayout.progress = 0f
            }
        }
        for (i in depthBuy.indices) {
            val row = depthBuy[i]!!
            if (i < depthBean.bids.size) {
                val bid = depthBean.bids[i]
                row.price.text = bid.price
                row.quantity.text = bid.volume.toDouble().formatNumber(5)
                val volume = bid.volume.toFloat()
                buyMaxVolume = volume.coerceAtLeast(buyMaxVolume)
                row.progressLayout.progress = volume
            } else {
                row.price.text = "--"
                row.quantity.text = "--"
                row.progressLayout.progress = 0f
            }
        }
        // Ranges are set only after both passes, because each side's maximum is known only once
        // all its levels are read. With volumes 2, 8 and 4, every bar on that side is measured
        // against 0 to 8.
        for (i in depthSell.indices) {
            depthSell[i]!!.progressLayout.setRange(0f, sellMaxVolume)
            depthSell[i]!!.progressLayout.invalidate()
        }
        for (i in depthBuy.indices) {
            depthBuy[i]!!.progressLayout.setRange(0f, buyMaxVolume)
            depthBuy[i]!!.progressLayout.invalidate()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Runs in the fragment's lifecycleScope, not in the view's, so the request still goes out
        // after the view is destroyed.
        lifecycleScope.launch {
            marketDataSource.unsubscribeDepth(symbol, DEPTH_LEVEL, pricePrecision)
        }
        subscribeJob?.cancel()
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Throws if the arguments or the "symbol" key are missing. newInstance always sets the
        // key.
        symbol = requireArguments().getString("symbol")!!
        pricePrecision = remoteConfig.getPriceScale(symbol)

        // Treats the symbol as BASE_QUOTE. coins[0] labels the buy and sell titles and coins[1]
        // the price title, so a symbol without "_" makes coins[1] throw.
        val coins = symbol.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        binding!!.buyTitle.text = getString(R.string.exchange_kline_order_book_buy, coins[0])
        binding!!.sellTitle.text = getString(R.string.exchange_kline_order_book_sell, coins[0])
        binding!!.priceTitle.text = getString(R.string.entrust_order_price_name, coins[1])
        depthBuy = arrayOfNulls(DEPTH_LEVEL)
        depthSell = arrayOfNulls(DEPTH_LEVEL)
        // Removes rows left from an earlier view before twenty fresh ones are added.
        binding!!.buyContainer.removeAllViews()
        binding!!.sellContainer.removeAllViews()

        val greenColorWithAlpha = ContextCompat.getColor(requireContext(), R.color.chart_green)
        val redColorWithAlpha = ContextCompat.getColor(requireContext(), R.color.chart_red)

        for (i in 0 until DEPTH_LEVEL) {
            val orderNumber = i + 1

            // 买入盘口项视图
            val inflaterBuy = LayoutInflater.from(context)
            // Inflated against root without attaching, then added to its container. Buy rows are
            // LTR and sell rows RTL, so the two sides mirror each other.
            val orderBookItemViewBuy = inflaterBuy.inflate(R.layout.exchange_kline_order_book_item, binding!!.root, false).apply {
                layoutDirection = View.LAYOUT_DIRECTION_LTR
            }
            depthBuy[i] = DepthRow(orderBookItemViewBuy)
            depthBuy[i]!!.position.text = orderNumber.toString()
            depthBuy[i]!!.price.setTextColor(greenColorWithAlpha)
            depthBuy[i]!!.progressLayout.setPaintColor(greenColorWithAlpha, 46)
            binding!!.buyContainer.addView(orderBookItemViewBuy)

            // 卖出盘口项视图
            val inflaterSell = LayoutInflater.from(context)
            val orderBookItemViewSell = inflaterSell.inflate(R.layout.exchange_kline_order_book_item, binding!!.root, false).apply {
                layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
            depthSell[i] = DepthRow(orderBookItemViewSell)
            depthSell[i]!!.position.text = orderNumber.toString()
            depthSell[i]!!.price.setTextColor(redColorWithAlpha)
            depthSell[i]!!.progressLayout.setPaintColor(redColorWithAlpha, 46)
            binding!!.sellContainer.addView(orderBookItemViewSell)
        }

        // retryWhen resubscribes after a failure while attempt is 0, 1 or 2, waiting 3 seconds
        // each time, so the flow is tried at most four times. The fourth failure reaches catch,
        // which only logs it and ends collection. flowOn moves only upstream work to IO, and
        // onEach runs on lifecycleScope's dispatcher.
        subscribeJob = marketDataSource.subscribeDepth(symbol, DEPTH_LEVEL, pricePrecision)
            .retryWhen { _, attempt ->
                // retry up to 3 times, 3 seconds apart
                if (attempt < 3) {
                    delay(3000)
                    return@retryWhen true
                } else {
                    return@retryWhen false
                }
            }
            .flowOn(Dispatchers.IO)
            .onEach { bindDepthDataToView(it) }
            .catch { Logger.e("OrderBookFragment", it.stackTraceToString()) }
            .launchIn(lifecycleScope)
    }
}
