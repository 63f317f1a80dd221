package com.jalnevik.coincola.ui.exchange

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayoutMediator
import com.jalnevik.coincola.databinding.ExchangeTickerContainerBinding
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.support.base.ViewPagerBindingFragmentKT
import com.jalnevik.coincola.ui.common.adapter.FragmentListAdapter

/**
 * The main screen's exchange tab. The spot trade page (ExchangeTradeFragment) cannot be shown yet:
 * its view model (ExchangeTradeViewModel), its spot and margin subclasses and the funds page are
 * not written, and it opens the sign-in screen of the main cycle. Until then the tab shows the
 * market lists, one page per spot quote coin; a pair opens its market.
 */
class ExchangeContainerFragment : ViewPagerBindingFragmentKT<ExchangeTickerContainerBinding>() {

    private var quotes: List<String> = emptyList()

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> ExchangeTickerContainerBinding
        get() = ExchangeTickerContainerBinding::inflate

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        quotes = AppConfig.instance.remoteConfig.getSpotQuotes()
        binding!!.viewPager.adapter = FragmentListAdapter(this, quotes.map { TickerListFragment.newInstance(it) })
        TabLayoutMediator(binding!!.tabLayout, binding!!.viewPager) { tab, position -> tab.text = quotes[position] }.attach()
        activity?.intent?.let { handleNewIntent(it) }
    }

    /**
     * Shows the quote coin of the pair the intent names (its "symbol" extra, "BTC_USDT").
     */
    fun handleNewIntent(intent: Intent) {
        val quote = intent.getStringExtra(EXTRA_SYMBOL)?.substringAfter("_") ?: return
        val index = quotes.indexOf(quote)
        if (index >= 0) binding?.viewPager?.setCurrentItem(index, false)
    }

    companion object {
        private const val EXTRA_SYMBOL = "symbol"
    }
}
