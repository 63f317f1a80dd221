/*
 * Shows a tabbed pager of ticker lists, with a favorites tab first and then one tab per spot quote
 * currency from the remote config. Tab titles and fragments are built in the same loop, so tab i
 * and page i always match. The optional quote currency passed through createIntent picks which tab
 * starts selected. If it is missing or matches no title, the favorites tab is selected.
 */
package com.jalnevik.coincola.ui.exchange

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayoutMediator
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.ExchangeTickerContainerBinding
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.BaseBindingActivityKT3
import com.jalnevik.coincola.ui.common.adapter.FragmentListAdapter

class TickerContainerActivity : BaseBindingActivityKT3<ExchangeTickerContainerBinding>() {

    private var quoteCurrencies: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val quoteCurrency = intent.getStringExtra(EXTRA_QUOTE_CURRENCY)
        val fragments = arrayListOf<Fragment>()
        quoteCurrencies = AppConfig.instance.remoteConfig.getSpotQuotes()
        // Copies the configured quotes into a new list so inserting the favorites title does not
        // change the config's list. A null config list leaves only the favorites tab.
        val titleList = (quoteCurrencies?.toMutableList() ?: mutableListOf())
        val exchange_favorites = getString(R.string.exchange_favorites)
        titleList.add(0, exchange_favorites)
        var selectedTabIndex = 0
        for (i in titleList.indices) {
            val title = titleList[i]
            binding!!.tabLayout.addTab(binding!!.tabLayout.newTab().setText(title))
            if (i == 0) {
                fragments.add(FavoriteTickerListFragment.newInstance())
            } else {
                // Each non-favorite tab's title is also the quote currency its list fragment is
                // built for.
                fragments.add(TickerListFragment.newInstance(title))
            }

            // Later matches overwrite earlier ones. For example, quotes [USDT, BTC] and extra
            // "BTC" give titles [favorites, USDT, BTC] and index 2. A null extra never matches, so
            // the index stays 0.
            if (TextUtils.equals(title, quoteCurrency)) {
                selectedTabIndex = i
            }
        }
        val adapter = FragmentListAdapter(this, fragments)
        binding!!.viewPager.adapter = adapter
        TabLayoutMediator(binding!!.tabLayout, binding!!.viewPager, TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            tab.text = titleList[position]
        }).attach()
        // Keeps up to three pages on each side of the current one alive, so nearby lists are not
        // rebuilt on every swipe.
        binding!!.viewPager.offscreenPageLimit = 3
        binding!!.tabLayout.selectTab(binding!!.tabLayout.getTabAt(selectedTabIndex))
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen from another one logs another page
        // view.
        EventTracker.trackPageView("quotes_list")
    }

    companion object {
        private const val EXTRA_QUOTE_CURRENCY = "quote_currency"

        @JvmStatic
        fun createIntent(context: Context, quoteCurrency: String? = null): Intent {
            return Intent(context, TickerContainerActivity::class.java).apply {
                // A null quote currency leaves the extra out, so onCreate reads null and opens on
                // the favorites tab.
                if (quoteCurrency != null) {
                    putExtra(EXTRA_QUOTE_CURRENCY, quoteCurrency)
                }
            }
        }
    }

    override val bindingInflater: (LayoutInflater) -> ExchangeTickerContainerBinding get() = ExchangeTickerContainerBinding::inflate
}
