/*
 * Fills the trade page's hooks for the spot account. It builds its view model through a factory
 * that passes in the injected market feed. It shows the balance of the coin a trade would spend,
 * and it opens order history and the wallet operator for this business type. On the first visit a
 * coroutine reads the stored flags to choose between the tutorial and the guide prompt. When the
 * guide is started, onStartClick lays a GuideView over the window that walks through five parts of
 * the page.
 */
package com.jalnevik.coincola.ui.exchange

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.R
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.model.repository.exchange.MarketDataRepository
import com.jalnevik.coincola.ui.exchange.view.GuideStartDialog
import com.jalnevik.coincola.ui.exchange.view.GuideStep
import com.jalnevik.coincola.ui.exchange.view.GuideView
import com.jalnevik.coincola.ui.exchange.view.OnStartClickListener
import com.jalnevik.coincola.ui.exchange.view.SpotTutorialDialog
import com.jalnevik.coincola.ui.exchange.vm.ExchangeTradeViewModel
import com.jalnevik.coincola.ui.exchange.vm.SpotTradeViewModel
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import java.math.BigDecimal
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The spot trade page (the exchange account). A pair named by the screen's intent ("symbol") is
 * taken once; after that the page keeps the pair last chosen. Its first visit shows the spot
 * tutorial; later visits offer the guide through the page, until its reminder is turned off.
 */
class SpotTradeFragment : ExchangeTradeFragment<AssetItemBean>(), Injectable, OnStartClickListener {

    /** The app's one market-data feed. */
    @Inject
    lateinit var marketDataRepository: MarketDataRepository

    /**
     * Passed to the order history and wallet screens as the kind of account.
     */
    override val businessType = "EXCHANGE"

    /**
     * Reading this takes the extra out of the intent. The first read returns the pair and removes
     * it, later reads return null, so the page falls back to its own last pair.
     */
    override val symbolParam: String?
        get() = activity?.intent?.let { intent -> intent.getStringExtra("symbol").also { intent.removeExtra("symbol") } }

    /**
     * The factory ignores modelClass and always builds a SpotTradeViewModel with the injected
     * feed. The provider bound to this fragment returns the same instance on later calls, so
     * marketDataRepository must already be injected on the first call.
     */
    override fun createViewModel(): ExchangeTradeViewModel<AssetItemBean> =
        androidx.lifecycle.ViewModelProvider(this, object : androidx.lifecycle.ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SpotTradeViewModel(marketDataRepository) as T
        })[SpotTradeViewModel::class.java]

    override fun onClickEntrustHistory() {
        ActivityNavigator.start(requireContext(), EntrustActivity.newIntent(requireContext(), businessType))
    }

    /**
     * Opens the wallet operator on the coin a trade in the current direction would spend, for
     * example USDT when buying on BTC_USDT.
     */
    override fun onClickWalletOperator() {
        ActivityNavigator.start(requireContext(),
            WalletOperatorActivity.newIntentWithSymbol(requireContext(), spentCoin(), businessType, 0))
    }

    /** A buy spends the quote coin, a sell the base coin. */
    private fun spentCoin(): String =
        if (getExchangeTradeViewModel().isBuy()) quoteCryptoCurrency else symbol.substringBefore("_")

    /**
     * Looks up the spent coin's balance by coin key. With no entry, both availableCurrency and the
     * label are cleared. For example, available "12.5000" on BTC shows as "12.5 BTC" once trailing
     * zeros are stripped.
     */
    override fun updateAsset(assets: Map<String, AssetItemBean>) {
        val coin = spentCoin()
        val available = assets[coin]?.available
        availableCurrency = available?.let { BigDecimal(it) }
        binding?.tvAvailable?.text = if (available == null) "" else "${availableCurrency!!.stripTrailingZeros().toPlainString()} $coin"
    }

    override fun initHeaderView() {
    }

    /**
     * The flags are read in a coroutine tied to the view's lifecycle, so no dialog is opened after
     * the view is gone. The tutorial comes first while it has not been shown. After that, the
     * guide prompt appears only while loadFlag returns false.
     */
    override fun onFirstVisible() {
        viewLifecycleOwner.lifecycleScope.launch {
            if (!UserDataStore.isSpotTutorialShown()) SpotTutorialDialog.show(childFragmentManager)
            else if (!UserDataStore.loadFlag()) GuideStartDialog.show(childFragmentManager)
        }
    }

    /** The guide's steps, over the window, from the pair down to the orders. */
    override fun onStartClick(v: View) {
        // Without a binding there are no views to point at, so the guide is not built.
        val b = binding ?: return
        // Each highlighted view gets 4 dp of padding on every side.
        val pad = SystemUtils.dip2px(4f).let { Rect(it, it, it, it) }
        fun step(view: View, title: Int, content: Int) = GuideStep(view, getString(title), getString(content), pad)
        val guide = GuideView(requireContext())
        // Steps run in list order: pair, side, price type, trade button, order tabs.
        guide.setSteps(listOf(
            step(b.layoutSymbol, R.string.exchange_guide_symbol_title, R.string.exchange_guide_symbol_content),
            step(b.rgTradeType, R.string.exchange_guide_side_title, R.string.exchange_guide_side_content),
            step(b.layoutPriceType, R.string.exchange_guide_type_title, R.string.exchange_guide_type_content),
            step(b.btnTrade, R.string.exchange_guide_trade_title, R.string.exchange_guide_trade_content),
            step(b.tabLayout, R.string.exchange_guide_orders_title, R.string.exchange_guide_orders_content)))
        (requireActivity().window.decorView as ViewGroup).addView(guide, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
