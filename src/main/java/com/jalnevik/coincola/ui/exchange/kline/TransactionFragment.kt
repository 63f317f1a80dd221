/*
 * Shows the latest trades for one market symbol in a fixed-length list that updates as trades
 * stream in. newInstance puts the symbol into the arguments. onViewCreated reads it, sets the
 * column titles from its two halves, wires the RecyclerView and starts collecting the repository's
 * trade flow. onDestroyView cancels that collection and unsubscribes. Each emitted batch goes to
 * prependTrades, which keeps at most MAX_COUNT unique trades, newest first, and redraws the list.
 */
package com.jalnevik.coincola.ui.exchange.kline

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.exchange.TradeBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.repository.exchange.MarketDataRepository
import com.jalnevik.coincola.support.base.BaseBindingFragmentKT
import com.jalnevik.coincola.view.SpacingItemDecoration
import com.jalnevik.coincola.databinding.FragmentTransactionBinding
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class TransactionFragment : BaseBindingFragmentKT<FragmentTransactionBinding>(), Injectable {
    /**
     * Created once per fragment instance, so its trade list survives view recreation while the
     * fragment lives.
     */
    private var adapter: TradeAdapter = TradeAdapter()

    /**
     * Set in onViewCreated from the arguments; reading it before then throws.
     */
    private lateinit var symbol: String

    /**
     * Holds the collection started in onViewCreated so onDestroyView can cancel it.
     */
    private var subscribeJob: Job? = null

    @field:Inject
    @Named("market")
    lateinit var marketDataSource: MarketDataRepository

    override fun onDestroyView() {
        super.onDestroyView()
        // Collection is cancelled first so no further batches reach the adapter, then the
        // repository is asked to stop trades for the same symbol.
        subscribeJob?.cancel()
        lifecycleScope.launch {
            marketDataSource.unsubscribeTrades(symbol)
        }
    }

    private inner class TradeAdapter : RecyclerView.Adapter<TradeItemViewHolder>() {
        /**
         * Newest trade first; capped at MAX_COUNT by prependTrades.
         */
        private val trades = mutableListOf<TradeBean>()

        @SuppressLint("NotifyDataSetChanged")
        fun prependTrades(newList: List<TradeBean>) {
            // Walks the batch backward and inserts each at index 0 so the batch keeps its own
            // order at the top: batch [A, B] over [C] becomes [A, B, C].
            for (i in newList.size - 1 downTo 0) {
                val newTrade = newList[i]
                // Skips trades equal to one already held, so a batch overlapping an earlier one
                // adds no duplicate rows.
                if (!trades.contains(newTrade)) {
                    trades.add(0, newTrade)
                }
            }
            // Drops the oldest tail; e.g. 25 entries clear indices 20 to 24.
            if (trades.size > MAX_COUNT) {
                trades.subList(MAX_COUNT, trades.size).clear()
            }
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            // Fixed row count: rows past the held trades are bound as placeholders, so the list
            // keeps the same height even with no trades.
            return 20
        }

        override fun onBindViewHolder(holder: TradeItemViewHolder, index: Int) {
            if (index < trades.size) {
                val trade = trades[index]
                holder.timeView.text = TimeUtil.format(trade.timestamp, "HH:mm:ss")
                // Any side other than "BUY" is shown as a sell in red.
                if (trade.side == "BUY") {
                    holder.sideView.setText(R.string.buy)
                    holder.sideView.setTextColor(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.exchange_green_primary
                        )
                    )
                } else {
                    holder.sideView.setText(R.string.sell)
                    holder.sideView.setTextColor(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.exchange_red_primary
                        )
                    )
                }
                holder.priceView.text = trade.price
                holder.qtyView.text = trade.volume
            } else {
                // Placeholder row; the color is reset too because a recycled holder may still
                // carry a buy or sell color.
                holder.timeView.text = "--"
                holder.sideView.text = "--"
                holder.sideView.setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.white
                    )
                )
                holder.priceView.text = "--"
                holder.qtyView.text = "--"
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TradeItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.exchange_kline_transaction_item,
                parent, false
            )
            return TradeItemViewHolder(view)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The arguments come from newInstance; a fragment built without the "symbol" key fails
        // here.
        symbol = requireArguments().getString("symbol")!!

        // Expects base_quote, e.g. "BTC_USDT" gives the quantity title from "BTC" and the price
        // title from "USDT"; a symbol without an underscore makes splits[1] throw.
        val splits = symbol.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        binding!!.tvPriceTitle.text = getString(R.string.entrust_order_price_name, splits[1])
        binding!!.tvQtyTitle.text = getString(R.string.entrust_order_qty_name, splits[0])

        binding!!.rvTrades.layoutManager = LinearLayoutManager(context)
        binding!!.rvTrades.addItemDecoration(
            SpacingItemDecoration(
                0,
                SystemUtils.dip2px(10f)
            )
        )
        binding!!.rvTrades.adapter = adapter

        // Requests MAX_COUNT trades; flowOn runs the upstream and onEach on Dispatchers.Main, so
        // the adapter is touched on the main thread. An error is logged and ends the collection,
        // and launchIn ties the job to lifecycleScope.
        subscribeJob = marketDataSource.subscribeTrades(symbol, MAX_COUNT)
            .onEach { adapter.prependTrades(it) }
            .catch { e ->
                Logger.e("TransactionFragment", e.stackTraceToString() )
            }
            .flowOn(Dispatchers.Main)
            .launchIn(lifecycleScope)
    }

    /**
     * Looks up the four text views once per inflated row, so binding only sets text and color.
     */
    internal class TradeItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var timeView: TextView
        var sideView: TextView
        var priceView: TextView
        var qtyView: TextView

        init {
            timeView = itemView.findViewById(R.id.tv_time)
            sideView = itemView.findViewById(R.id.tv_side)
            priceView = itemView.findViewById(R.id.tv_price)
            qtyView = itemView.findViewById(R.id.tv_qty)
        }
    }

    companion object {
        /**
         * Also the count passed to subscribeTrades.
         */
        private const val MAX_COUNT = 20

        @JvmStatic
        fun newInstance(symbol: String): TransactionFragment {
            val transactionFragment = TransactionFragment()
            val bundle = Bundle()
            bundle.putString("symbol", symbol)
            transactionFragment.arguments = bundle
            return transactionFragment
        }
    }
}
