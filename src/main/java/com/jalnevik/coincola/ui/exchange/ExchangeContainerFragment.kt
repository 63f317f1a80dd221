package com.jalnevik.coincola.ui.exchange

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayoutMediator
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.ExchangeTickerContainerBinding
import com.jalnevik.coincola.support.base.ViewPagerBindingFragmentKT
import com.jalnevik.coincola.ui.common.adapter.FragmentListAdapter

/**
 * The main screen's exchange tab: the spot and the margin trade pages. An intent's "trade_type"
 * (EXCHANGE or MARGIN) picks the page; a pair it names ("symbol", with "side") opens the page on
 * it: the page takes them when it shows, or at once when it is showing already.
 */
class ExchangeContainerFragment : ViewPagerBindingFragmentKT<ExchangeTickerContainerBinding>() {

    private val spotPage = SpotTradeFragment()
    private val marginPage = MarginTradeFragment()
    private val pages: List<ExchangeTradeFragment<*>> = listOf(spotPage, marginPage)

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> ExchangeTickerContainerBinding
        get() = ExchangeTickerContainerBinding::inflate

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        binding!!.viewPager.adapter = FragmentListAdapter(this, pages)
        binding!!.viewPager.isUserInputEnabled = false
        val titles = listOf(R.string.exchange_trade, R.string.margin_trade)
        TabLayoutMediator(binding!!.tabLayout, binding!!.viewPager) { tab, position -> tab.setText(titles[position]) }.attach()
        activity?.intent?.let { showPage(it) }
    }

    private fun showPage(intent: Intent) {
        val tradeType = intent.getStringExtra(EXTRA_TRADE_TYPE) ?: return
        binding?.viewPager?.setCurrentItem(if (tradeType == "MARGIN") 1 else 0, false)
    }

    fun handleNewIntent(intent: Intent) {
        showPage(intent)
        val symbol = intent.getStringExtra(EXTRA_SYMBOL) ?: return
        val page = pages[binding?.viewPager?.currentItem ?: 0]
        if (page.isFragmentVisible) {
            intent.removeExtra(EXTRA_SYMBOL)
            page.onSymbolSelected(symbol)
        }
    }

    companion object {
        private const val EXTRA_SYMBOL = "symbol"
        private const val EXTRA_TRADE_TYPE = "trade_type"
    }
}
