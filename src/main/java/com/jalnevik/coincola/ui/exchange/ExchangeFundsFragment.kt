/*
 * Gets its view model from the parent page when attached. It redraws one text line per coin of the
 * selected pair whenever either the balances or the selected symbol change. The symbol is split on
 * "_" into coins. Each coin's line comes from a spot AssetItemBean keyed by the coin or, failing
 * that, from the margin bean keyed by the whole symbol. After each redraw the parent trade page is
 * asked to update its height.
 */
package com.jalnevik.coincola.ui.exchange

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import com.jalnevik.coincola.bean.wallet.margin.MarginSymbolAssetBean
import com.jalnevik.coincola.databinding.FragmentExchangeFundsBinding
import com.jalnevik.coincola.model.repository.wallet.IAsset
import com.jalnevik.coincola.support.base.ViewPager2BindingFragment
import com.jalnevik.coincola.ui.exchange.vm.ExchangeTradeViewModel

/**
 * The trade page's second tab: the balances of the pair's coins (available, and held by open
 * orders), one line each, from the spot account or the margin pair's account.
 */
class ExchangeFundsFragment : ViewPager2BindingFragment<FragmentExchangeFundsBinding>() {

    private lateinit var viewModel: ExchangeTradeViewModel<*>

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentExchangeFundsBinding
        get() = FragmentExchangeFundsBinding::inflate

    /**
     * initView reads viewModel, so this fragment needs a parent that implements ViewModelProvider
     * and has set it by then.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (parentFragment as? ViewModelProvider<*>)?.let { viewModel = it.getExchangeTradeViewModel() }
    }

    override fun initView(rootView: View?, savedInstanceState: Bundle?) {
        viewModel.assetsData().observe(viewLifecycleOwner) { showFunds(it) }
        // A new symbol changes which coins are shown, so the last known balances are drawn again
        // for it.
        viewModel.symbolData().observe(viewLifecycleOwner) { showFunds(viewModel.assetsData().value.orEmpty()) }
    }

    private fun showFunds(assets: Map<String, IAsset>) {
        val symbol = viewModel.symbolData().value
        // For example, "BTC_USDT" gives BTC and USDT. A null symbol gives no lines, and a coin
        // with no balance in either form is skipped.
        val coins = symbol?.split("_").orEmpty()
        binding?.tvFunds?.text = coins.mapNotNull { coin ->
            (assets[coin] as? com.jalnevik.coincola.bean.wallet.AssetItemBean)?.let { "$coin  ${it.available} / ${it.holds}" }
                ?: (assets[symbol] as? MarginSymbolAssetBean)?.getMarginSubAsset(coin)?.let { "$coin  ${it.available} / ${it.locked}" }
        }.joinToString("\n")
        (parentFragment as? ExchangeTradeFragment<*>)?.updateHeight()
    }
}
