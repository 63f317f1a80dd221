package com.jalnevik.coincola.ui.exchange

import androidx.lifecycle.ViewModel
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.model.repository.exchange.MarketDataRepository
import com.jalnevik.coincola.ui.exchange.vm.ExchangeTradeViewModel
import com.jalnevik.coincola.ui.exchange.vm.SpotTradeViewModel
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import java.math.BigDecimal
import javax.inject.Inject

/**
 * The spot trade page (the exchange account). A pair named by the screen's intent ("symbol") is
 * taken once; after that the page keeps the pair last chosen.
 */
class SpotTradeFragment : ExchangeTradeFragment<AssetItemBean>(), Injectable {

    /** The app's one market-data feed. */
    @Inject
    lateinit var marketDataRepository: MarketDataRepository

    override val businessType = "EXCHANGE"

    override val symbolParam: String?
        get() = activity?.intent?.let { intent -> intent.getStringExtra("symbol").also { intent.removeExtra("symbol") } }

    override fun createViewModel(): ExchangeTradeViewModel<AssetItemBean> =
        androidx.lifecycle.ViewModelProvider(this, object : androidx.lifecycle.ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SpotTradeViewModel(marketDataRepository) as T
        })[SpotTradeViewModel::class.java]

    override fun onClickEntrustHistory() {
        ActivityNavigator.start(requireContext(), EntrustActivity.newIntent(requireContext(), businessType))
    }

    override fun onClickWalletOperator() {
        ActivityNavigator.start(requireContext(),
            WalletOperatorActivity.newIntentWithSymbol(requireContext(), spentCoin(), businessType, 0))
    }

    /** A buy spends the quote coin, a sell the base coin. */
    private fun spentCoin(): String =
        if (getExchangeTradeViewModel().isBuy()) quoteCryptoCurrency else symbol.substringBefore("_")

    override fun updateAsset(assets: Map<String, AssetItemBean>) {
        val coin = spentCoin()
        val available = assets[coin]?.available
        availableCurrency = available?.let { BigDecimal(it) }
        binding?.tvAvailable?.text = if (available == null) "" else "${availableCurrency!!.stripTrailingZeros().toPlainString()} $coin"
    }

    override fun initHeaderView() {
    }
}
