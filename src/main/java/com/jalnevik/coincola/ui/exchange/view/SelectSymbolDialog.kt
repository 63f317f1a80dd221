/*
 * Shows a bottom sheet where the user picks a trading symbol, with symbols grouped into tabs by
 * quote. onAttach finds the selection listener on the parent fragment or, failing that, the
 * activity. onCreate reads the dark, margin and initial-quote arguments and loads the quote list
 * from remote config. initView then builds a favorites page followed by one page per quote, hands
 * each page the listener and theme, and opens on the tab whose label matches the initial quote.
 * The static show returns an instance already registered under the tag instead of adding a second
 * one.
 */
package com.jalnevik.coincola.ui.exchange.view

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayoutMediator
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.SelectSymbolDialogBinding
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.ui.common.adapter.FragmentListAdapter
import com.jalnevik.coincola.utils.NavigationBarUtils
import com.jalnevik.coincola.view.dialog.BaseBottomDialogFragment
import kotlin.jvm.JvmStatic

class SelectSymbolDialog : BaseBottomDialogFragment<SelectSymbolDialogBinding>(), FavoritesClickListener {
    private var initQuote: String? = null
    private var isMargin: Boolean = false
    private var isDark: Boolean = false
    /**
     * Set in onCreate and read in initView, so initView must not run before onCreate.
     */
    private lateinit var quotes: List<String>
    /**
     * Assigned in onAttach and passed to every page built in initView.
     */
    private lateinit var onSymbolSelectedListener: OnSymbolSelectedListener

    /**
     * Called last in initView, once the binding views exist; it sets the sheet background, the tab
     * text colours for normal and selected tabs, the indicator and the divider.
     */
    private fun setTheme(isDark: Boolean) {
        if (isDark) {
            binding.root.setBackgroundResource(R.drawable.shape_select_symbol_sheet_bg_dark)
            binding.tabLayout.setTabTextColors(
                ContextCompat.getColor(requireContext(), R.color.dark_18),
                ContextCompat.getColor(requireContext(), R.color.white)
            )
            binding.tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#ffedf0f3"))
            binding.divider.setBackgroundColor(Color.parseColor("#195a6d81"))
        } else {
            binding.root.setBackgroundResource(R.drawable.shape_select_symbol_sheet_bg)
            binding.tabLayout.setTabTextColors(
                ContextCompat.getColor(requireContext(), R.color.grey_26),
                ContextCompat.getColor(requireContext(), R.color.dark_new)
            )
            binding.tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(requireContext(), R.color.text_dark))
            binding.divider.setBackgroundColor(Color.parseColor("#ffeff2f5"))
        }
    }

    override fun getPeekHeight(): Int {
        val dm = SystemUtils.getScreenDisplaySize(requireContext())
        // Full screen height minus 44dp and the navigation bar, e.g. a 2340px screen, 44dp at
        // density 3 (132px) and a 126px bar give a peek of 2082px.
        return dm.height - SystemUtils.dip2px(44f) - NavigationBarUtils.getNavigationBarHeight(requireContext())
    }

    override fun onAddFavoritesClick(v: View) {
        // The favorites page sits at index 0, so tapping add there moves to index 1, the first
        // quote's tab.
        binding.viewPager.currentItem = binding.viewPager.currentItem + 1
    }

    companion object {
        private const val TAG = "SelectSymbolDialog"
        private const val EXTRA_INIT_QUOTE = "init_quote"
        private const val EXTRA_MARGIN = "is_margin"
        private const val EXTRA_DARK = "is_dark"

        @JvmStatic
        fun show(
            fragmentManager: FragmentManager,
            isMargin: Boolean = false,
            initQuote: String? = null,
            isDark: Boolean = false,
        ): SelectSymbolDialog {
            // An instance found by tag is returned as it is, so the isMargin, initQuote and isDark
            // passed in this call are ignored for it.
            val dialog = fragmentManager.findFragmentByTag(TAG) as? SelectSymbolDialog
            if (dialog == null) {
                val symbolDialog = SelectSymbolDialog()
                val args = Bundle()
                // With no initQuote the key stays absent, which lets onCreate fall back to the
                // first quote.
                if (initQuote != null) {
                    args.putString(EXTRA_INIT_QUOTE, initQuote)
                }
                args.putBoolean(EXTRA_MARGIN, isMargin)
                args.putBoolean(EXTRA_DARK, isDark)
                symbolDialog.arguments = args
                symbolDialog.show(fragmentManager, TAG)
                return symbolDialog
            } else {
                return dialog
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is checked before the activity; if neither implements the interface,
        // attaching fails with the Throwable.
        val listener = if (parentFragment is OnSymbolSelectedListener) {
            parentFragment as OnSymbolSelectedListener
        } else if (activity is OnSymbolSelectedListener) {
            activity as OnSymbolSelectedListener
        } else {
            throw Throwable("parentFragment or activity not imp OnSymbolSelectedListener")
        }
        onSymbolSelectedListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made again after a rotation or a restore, its pages have lost their listener: it closes.
        if (savedInstanceState != null) dismiss()
        isDark = arguments?.getBoolean(EXTRA_DARK, false) ?: false
        // Missing arguments default both flags to false.
        isMargin = arguments?.getBoolean(EXTRA_MARGIN) ?: false
        quotes = if (isMargin) {
            AppConfig.instance.remoteConfig.getMarginQuotes()
        } else {
            AppConfig.instance.remoteConfig.getSpotQuotes()
        }
        // Falls back to the first quote once the quote list is loaded
        initQuote = arguments?.getString(EXTRA_INIT_QUOTE) ?: quotes.first()
    }

    override fun getLayoutViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        SelectSymbolDialogBinding.inflate(inflater, container, false)

    override fun initView(binding: SelectSymbolDialogBinding) {
        val adapterFragments = arrayListOf<Fragment>()

        // Copy of quotes, so inserting the favorites label does not change the field; entry i is
        // both tab i and page i, and for i ≥ 1 it is quotes[i - 1].
        val mutableList = quotes.toMutableList()
        mutableList.add(0, getString(R.string.exchange_favorites))
        var currentIndex = 0
        mutableList.forEachIndexed { i, quote ->
            binding.tabLayout.addTab(binding.tabLayout.newTab().setText(quote))
            // With quotes [A, B] the list becomes [favorites, A, B]; an initQuote of B gives
            // currentIndex 2, and if nothing matches it stays 0, the favorites page.
            if (i == 0) {
                adapterFragments.add(FavoriteSymbolListFragment.create(onSymbolSelectedListener, isDark))
            } else {
                val symbols = if (isMargin) {
                    AppConfig.instance.remoteConfig.getMarginSymbols(mutableList[i])
                } else {
                    AppConfig.instance.remoteConfig.getSymbols(mutableList[i])
                }
                adapterFragments.add(
                    SymbolListFragment.newInstance(
                        quote, ArrayList(symbols), onSymbolSelectedListener, isDark
                    )
                )
            }
            if (TextUtils.equals(quote, initQuote)) {
                currentIndex = i
            }
        }

        binding.viewPager.adapter = FragmentListAdapter(this, adapterFragments)
        // The mediator labels each tab from the same list by position, so its labels match those
        // set in the loop.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = mutableList[position]
        }.attach()
        binding.viewPager.offscreenPageLimit = 3
        // Passing false jumps straight to the initial tab without a scroll animation.
        binding.viewPager.setCurrentItem(currentIndex, false)
        setTheme(isDark)
    }
}
