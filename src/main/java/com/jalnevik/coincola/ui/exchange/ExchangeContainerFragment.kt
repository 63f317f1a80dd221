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
 * The main screen's exchange tab: the spot trade page (the margin trade page is not written yet).
 * An intent naming a pair ("symbol", with "side") opens the page on it: the page takes them when it
 * shows, or at once when it is showing already.
 */
class ExchangeContainerFragment : ViewPagerBindingFragmentKT<ExchangeTickerContainerBinding>() {

    private val spotPage = SpotTradeFragment()

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> ExchangeTickerContainerBinding
        get() = ExchangeTickerContainerBinding::inflate

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        binding!!.viewPager.adapter = FragmentListAdapter(this, listOf(spotPage))
        binding!!.viewPager.isUserInputEnabled = false
        TabLayoutMediator(binding!!.tabLayout, binding!!.viewPager) { tab, _ -> tab.setText(R.string.page_exchange) }.attach()
    }

    fun handleNewIntent(intent: Intent) {
        val symbol = intent.getStringExtra(EXTRA_SYMBOL) ?: return
        if (spotPage.isFragmentVisible) {
            intent.removeExtra(EXTRA_SYMBOL)
            spotPage.onSymbolSelected(symbol)
        }
    }

    companion object {
        private const val EXTRA_SYMBOL = "symbol"
    }
}
