package com.jalnevik.coincola.ui.exchange

import androidx.lifecycle.ViewModel
import com.jalnevik.coincola.bean.wallet.margin.MarginSymbolAssetBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.model.repository.exchange.MarketDataRepository
import com.jalnevik.coincola.ui.exchange.view.SelectSymbolDialog
import com.jalnevik.coincola.ui.exchange.vm.ExchangeTradeViewModel
import com.jalnevik.coincola.ui.exchange.vm.MarginTradeViewModel
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import java.math.BigDecimal
import javax.inject.Inject

/**
 * The margin trade page (the margin account, one balance pair per symbol). A pair named by the
 * screen's intent ("symbol") is taken once; after that the page keeps the pair last chosen.
 */
class MarginTradeFragment : ExchangeTradeFragment<MarginSymbolAssetBean>(), Injectable {

    /** The app's one market-data feed. */
    @Inject
    lateinit var marketDataRepository: MarketDataRepository

    override val businessType = "MARGIN"

    override val symbolParam: String?
        get() = activity?.intent?.let { intent -> intent.getStringExtra("symbol").also { intent.removeExtra("symbol") } }

    override fun createViewModel(): ExchangeTradeViewModel<MarginSymbolAssetBean> =
        androidx.lifecycle.ViewModelProvider(this, object : androidx.lifecycle.ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MarginTradeViewModel(marketDataRepository) as T
        })[MarginTradeViewModel::class.java]

    override fun isShowLeverage(): Boolean = true

    override fun onClickSymbol() {
        selectSymbolDialog = SelectSymbolDialog.show(childFragmentManager, isMargin = true, initQuote = quoteCryptoCurrency)
    }

    override fun onClickEntrustHistory() {
        ActivityNavigator.start(requireContext(), EntrustActivity.newIntent(requireContext(), businessType))
    }

    /** The wallet operator on the page's margin pair. */
    override fun onClickWalletOperator() {
        ActivityNavigator.start(requireContext(), WalletOperatorActivity.newIntentWithSymbol(requireContext(), symbol, businessType, 0))
    }

    /** A buy spends the pair's quote coin, a sell its base coin. */
    override fun updateAsset(assets: Map<String, MarginSymbolAssetBean>) {
        val coin = if (getExchangeTradeViewModel().isBuy()) quoteCryptoCurrency else symbol.substringBefore("_")
        val available = assets[symbol]?.getMarginSubAsset(coin)?.available
        availableCurrency = available?.let { BigDecimal(it) }
        binding?.tvAvailable?.text = if (available == null) "" else "${availableCurrency!!.stripTrailingZeros().toPlainString()} $coin"
    }

    override fun initHeaderView() {
    }
}
