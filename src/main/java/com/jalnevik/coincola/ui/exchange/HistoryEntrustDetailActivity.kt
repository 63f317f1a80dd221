/*
 * Shows one exchange order passed in by Intent and loads its list of fills. createIntent stores a
 * trade type and the order. onCreate then runs populateOrderDetail, which picks the orders API,
 * splits the symbol into its two currencies and fills the header views. After that, requestData
 * fetches the fills in a lifecycle coroutine. The lateinit fields ordersApi, orderBean and
 * historyTransactionAdapter are set only in populateOrderDetail, so it must run before requestData
 * or any retry click.
 */
package com.jalnevik.coincola.ui.exchange

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.exchange.ExchangeOrderBean
import com.jalnevik.coincola.bean.exchange.OrderStatus
import com.jalnevik.coincola.databinding.ExchangeEntrustHistoryDetailBinding
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.model.repository.exchange.orders.ExchangeOrdersApi
import com.jalnevik.coincola.model.repository.exchange.orders.MarginOrdersApi
import com.jalnevik.coincola.model.repository.exchange.orders.SpotOrdersApi
import com.jalnevik.coincola.support.base.BaseBindingActivityKT3
import com.jalnevik.coincola.ui.exchange.adapter.HistoryTransactionAdapter
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import kotlinx.coroutines.launch

class HistoryEntrustDetailActivity : BaseBindingActivityKT3<ExchangeEntrustHistoryDetailBinding>() {
	/**
	 * Chosen from the trade type extra; requestData fetches fills through it.
	 */
	private lateinit var ordersApi: ExchangeOrdersApi
	/**
	 * Base currency at index 0, quote at index 1; for "BTC_USDT" this holds ["BTC", "USDT"].
	 */
	private lateinit var currencies: Array<String>
	private lateinit var orderBean: ExchangeOrderBean
	
	private lateinit var historyTransactionAdapter: HistoryTransactionAdapter
	override val bindingInflater: (LayoutInflater) -> ExchangeEntrustHistoryDetailBinding get() {
		return ExchangeEntrustHistoryDetailBinding::inflate
	}
	
	
	private fun populateOrderDetail() {
		val tradeType = intent.getStringExtra(TRADE_TYPE_EXTRA)
		// Only "EXCHANGE" and "MARGIN" are accepted; a missing or other type throws, so the
		// activity fails during onCreate.
		ordersApi = when (tradeType) {
			"EXCHANGE" -> SpotOrdersApi()
			"MARGIN" -> MarginOrdersApi()
			else -> throw IllegalArgumentException("Unsupported type {$tradeType}")
		}
		// The !! throws a NullPointerException when the order extra is absent.
		orderBean = intent.getParcelableExtra<ExchangeOrderBean>(EXCHANGE_ORDER_EXTRA)!!
		// symbol has the form "<base>_<quote>"
		currencies = orderBean.symbol.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
		// Cancelled and rejected share one label; any status without its own case shows its raw
		// enum name.
		when (orderBean.status) {
			OrderStatus.CANCELLED, OrderStatus.REJECTED -> {
				binding?.tvOrderStatus?.setText(com.jalnevik.coincola.R.string.order_canceled)
			}
			OrderStatus.FILLED -> {
				binding?.tvOrderStatus?.setText(com.jalnevik.coincola.R.string.order_dealed)
			}
			OrderStatus.PARTIALLY_FILLED_ENDED -> {
				binding?.tvOrderStatus?.setText(com.jalnevik.coincola.R.string.order_part_completed)
			}
			else -> {
				binding?.tvOrderStatus?.text = orderBean.status.name
			}
		}
		binding?.tvOrderSide?.text = "${orderBean.getOrderType(this)} ${currencies[0]}"
		// The fee is titled in the currency the order receives: a buy on BTC_USDT shows BTC, a
		// sell shows USDT.
		if (orderBean.isSideBuy) {
			binding?.tvOrderSide?.text = getString(R.string.exchange_entrust_buy)
			binding?.tvOrderSide?.setBackgroundResource(R.drawable.shape_round_solid_exchange_green)
			binding?.tvFeeTitle?.text = getString(R.string.exchange_head_fee, currencies[0])
		} else {
			binding?.tvOrderSide?.text = getString(R.string.exchange_entrust_sell)
			binding?.tvOrderSide?.setBackgroundResource(R.drawable.shape_round_solid_exchange_red)
			binding?.tvFeeTitle?.text = getString(R.string.exchange_head_fee, currencies[1])
		}
		binding?.tvSymbol?.text = orderBean.symbol.replace("_", "/")
		binding?.tvCreatedTime?.text = TimeUtil.format(orderBean.created, "MM-dd HH:mm")
		binding?.tvPriceTitle?.text = getString(R.string.exchange_price_entrust, currencies[1])
		// A market buy is shown by its quote amount (USDT for BTC_USDT) and a market sell by its
		// base quantity; limit orders show their price and base quantity.
		if (TextUtils.equals(orderBean.type, "MARKET")) {
			binding?.tvPrice?.setText(com.jalnevik.coincola.R.string.exchange_price_select_market)
			if (orderBean.isSideBuy) {
				binding?.tvQuantityTitle?.text = getString(R.string.exchange_head_entrust_order_qty, currencies[1])
				binding?.tvQuantity?.text = orderBean.amount
			} else {
				binding?.tvQuantityTitle?.text = getString(R.string.exchange_head_entrust_order_qty, currencies[0])
				binding?.tvQuantity?.text = orderBean.quantity
			}
		} else {
			binding?.tvPrice?.text = orderBean.price.toPlainString()
			binding?.tvQuantityTitle?.text = getString(R.string.exchange_head_entrust_order_qty, currencies[0])
			binding?.tvQuantity?.text = orderBean.quantity
		}
		binding?.tvAvgPriceTitle?.text = getString(R.string.entrust_order_avg_price_name, currencies[1])
		// An order with no fills yet has no average price, shown as "--".
		if (orderBean.average_price == null) {
			binding?.tvAvgPrice?.text = "--"
		} else {
			binding?.tvAvgPrice?.text = orderBean.average_price.toPlainString()
		}
		binding?.tvExecutedAmountTitle?.text = getString(R.string.exchange_head_executed_total_amount, currencies[1])
		binding?.tvExecutedAmount?.text = orderBean.executed_amount
		binding?.tvExecutedQuantityTitle?.text = getString(R.string.entrust_order_deal_name, currencies[0])
		binding?.tvExecutedQuantity?.text = orderBean.executed_quantity
		// A null or empty fee string shows "--".
		if (TextUtils.isEmpty(orderBean.total_fee)) {
			binding?.tvFee?.text = "--"
		} else {
			binding?.tvFee?.text = orderBean.total_fee
		}
		historyTransactionAdapter = HistoryTransactionAdapter(this, currencies)
		binding?.rvTransactions?.layoutManager = LinearLayoutManager(this)
		binding?.rvTransactions?.adapter = historyTransactionAdapter
		// A transparent scrim means collapsing the toolbar draws no visible color over the header.
		binding?.collapsingToolbar?.contentScrim = ColorDrawable(Color.TRANSPARENT)
	}
	
	/**
	 * Reuses the id and symbol of the intent's order, so a retry repeats the same query.
	 */
	private fun onRetryClicked(view: View?) {
		requestData(orderBean.id, orderBean.symbol)
		SensorsDataAutoTrackHelper.trackViewOnClick(view)
	}
	
	private fun requestData(orderId: String, symbol: String) {
		// lifecycleScope cancels the fetch when the activity is destroyed, so no view updates run
		// after that.
		lifecycleScope.launch {
			binding?.statefulLayout?.showLoading()
			// Any exception from the API call, network errors included, is caught here and shown
			// as the error state with its message.
			runCatching {
				ordersApi.getOrderDetails(orderId, symbol)
			}.onSuccess {
				// An order with no fills shows the empty state instead of an empty list.
				if (it.fills.isEmpty()) {
					binding?.statefulLayout?.showEmpty()
				} else {
					binding?.statefulLayout?.showContent()
					historyTransactionAdapter.setData(it.fills)
				}
			}.onFailure {
				binding?.statefulLayout?.setErrorText(it.message)?.showError()
			}
		}
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		populateOrderDetail()
		requestData(orderBean.id, orderBean.symbol)
		val statefulLayout = binding!!.statefulLayout
		// Clicks on the stateful layout, such as on its error view, rerun the request.
		statefulLayout.setClickListener { view: View? ->
			onRetryClicked(
				view
			)
		}
		// When the ratio from SystemUtils exceeds 16/9 (about 1.78), as with 2.0, the minimum
		// content height is 400dp; otherwise it is 300dp.
		if (SystemUtils.getScreenRatio(statefulLayout.context) > 16F / 9F) {
			statefulLayout.setMinContentHeight(SystemUtils.dip2px(400F))
		} else {
			statefulLayout.setMinContentHeight(SystemUtils.dip2px(300F))
		}
		
	}
	
	companion object IntentFactory {
		private const val EXCHANGE_ORDER_EXTRA = "exchange_order"
		private const val TRADE_TYPE_EXTRA = "trade_type"
		/**
		 * businessType must be "EXCHANGE" or "MARGIN"; any other value makes populateOrderDetail
		 * throw when the activity starts.
		 */
		fun createIntent(
			context: Context,
			businessType: String,
			exchangeOrder: ExchangeOrderBean
		) = Intent(context,
			HistoryEntrustDetailActivity::class.java).apply {
			putExtra(TRADE_TYPE_EXTRA, businessType)
			putExtra(EXCHANGE_ORDER_EXTRA, exchangeOrder)
		}
	}
}
