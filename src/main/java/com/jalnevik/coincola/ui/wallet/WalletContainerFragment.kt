/*
 * Shows the wallet screen: three asset pages (OTC, exchange, margin) in a view pager below a
 * collapsing app bar that has a total-asset header. Tab selection, pull-to-refresh and becoming
 * visible turn the current tab position into an asset type string and pass it to the
 * activity-scoped view model, which reloads assets and totals. The view model's currency-code and
 * total-value flows are collected while the view is at least CREATED, and the total-value flow
 * drives the header text. The broadcast receiver and the currency chooser result also send
 * currency codes to the view model. initView registers the offset listener and the receiver, and
 * onDestroyView removes both.
 */
package com.jalnevik.coincola.ui.wallet

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.CurrencyBean
import com.jalnevik.coincola.bean.wallet.AccountValue
import com.jalnevik.coincola.databinding.FragmentWalletContainerBinding
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.support.base.launchAndRepeatWithViewLifecycle
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.common.CurrencyChooseActivity
import com.jalnevik.coincola.ui.redpacket.RedPacketActivity
import com.jalnevik.coincola.ui.wallet.adapter.WalletPagerAdapter
import com.jalnevik.coincola.ui.wallet.vm.WalletContainerViewModel
import com.jalnevik.coincola.ui.wallet.vm.WalletViewModelFactory
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.NavigationBarUtils
import com.jalnevik.coincola.view.pop.AlertPopup
import javax.inject.Inject
import session.UserSession

/**
 * 资产列表-钱包
 */
class WalletContainerFragment :
    ViewPagerBindingFragment<FragmentWalletContainerBinding>(),
    Injectable,
    AppBarLayout.OnOffsetChangedListener {

    /**
     * Last offset reported by the app bar: 0 when fully expanded, more negative as it collapses;
     * the header touch forwarding reads it.
     */
    private var verticalOffset = 0

    @Inject
    lateinit var walletViewModelFactory: WalletViewModelFactory

    /**
     * Changed only by tab selection; both detail buttons pass it to the detail list screen.
     */
    private var assetType =
        "OTC"  //资产类型 OTC Exchange Margin


    //区分otc/exchangeiv/margin选项
    private fun selectedTabPositionTransformAssetType(tabLayoutSelectedIndex: Int): String {
        // Position 0, 1 and 2 map to OTC, EXCHANGE and MARGIN; any other value, such as -1 when
        // TabLayout has no selected tab, falls back to OTC.
        return when (tabLayoutSelectedIndex) {
            0 -> {
                "OTC"
            }
            1 -> {
                "EXCHANGE"
            }
            2 -> {
                "MARGIN"
            }
            else -> {
                "OTC"
            }
        }
    }


    /**
     * Scoped to the activity, so other fragments in it share this instance; the injected factory
     * must be set before the first access.
     */
    val walletContainerViewModel by activityViewModels<WalletContainerViewModel> {
        walletViewModelFactory
    }


    private var signOutReceiver = object :
        BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "broadcast_sign_out" -> {
                    walletContainerViewModel.onSignOut()
                }
                "broadcast_wallet_currency_change" -> {
                    // A broadcast without the extra leaves the currency unchanged.
                    val tempCode = intent.getStringExtra("CurrencyCode")
                    tempCode?.let {
                         walletContainerViewModel.updateCurrencyCode(tempCode)
                    }
                }
            }
        }
    }

    /**
     * Registered when the fragment is constructed, as the Activity Result API requires
     * registration before the fragment starts.
     */
    private val chooseCurrencyLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                val data = it.data?.getParcelableExtra<CurrencyBean>("Currency")
                data?.let {
                    walletContainerViewModel.updateCurrencyCode(data.code)
                    // Resets the header to the dashed placeholder with the new code until the
                    // total-value flow emits again.
                    updateTotalAssetConvert(null)
                }
            }
        }

    /**
     * 更新总资产折合
     */
    @SuppressLint("SetTextI18n")
    fun updateTotalAssetConvert(assetTotal: AccountValue?) {
        // Example: fiatValue 123.45 with code CNY shows "≈ 123.45 CNY"; a null total shows dashes
        // followed by the code, or "- -" when no code is set.
        if (null != assetTotal) binding.assetHeader.tvTotalAssetConvert.text =
            "≈ ${assetTotal.fiatValue} ${walletContainerViewModel.currencyCode().value}"
        else binding.assetHeader.tvTotalAssetConvert.text = "- - - - - - - - ${walletContainerViewModel.currencyCode().value ?: "- -"}"
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        initView()

        // Paired with the unregister in onDestroyView, so each view lifetime registers the
        // receiver once.
        BroadcastUtils.register(requireContext(), signOutReceiver, "broadcast_sign_out","broadcast_wallet_currency_change")
    }

    override fun onDestroyView() {
        // Detached before the binding goes away so offset callbacks stop touching a dead view.
        binding.appBarLayout.removeOnOffsetChangedListener(this)
        BroadcastUtils.unregister(requireContext(), signOutReceiver)
        super.onDestroyView()

    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        this.verticalOffset = verticalOffset
        // Half the scroll range is the switch point; with a range of 400, an offset of -150 hides
        // the title and keeps the tab drawable, while -300 shows the title on a white tab bar.
        if (Math.abs(verticalOffset) <= appBarLayout.totalScrollRange / 2) {
            binding.laTitle.visibility = View.GONE
            binding.tabLayout.setBackgroundResource(R.drawable.shape_bg_wallet_tablayout)
        } else {
            binding.laTitle.visibility = View.VISIBLE
            binding.tabLayout.setBackgroundColor(Color.WHITE)
        }
    }

    override fun onVisibleChanged(isVisible: Boolean) {
        super.onVisibleChanged(isVisible)
        if (isVisible) {
            // Logged-out users skip the reload; the total is refreshed for "ALL" here, while tab
            // selection refreshes it for the single chosen type.
            if (UserSession.getInstance().isLoggedIn()) {
                val assetType =
                    selectedTabPositionTransformAssetType(binding.tabLayout.selectedTabPosition)

                walletContainerViewModel.updateAssetType(
                    assetType
                )
                walletContainerViewModel.refreshAssets()
                walletContainerViewModel.refreshTotalAsset(
                    "ALL"
                )
                (requireActivity() as MainActivity).selectTab(3)
            }
            // Runs on every show, logged in or not.
            NavigationBarUtils.setNavigationBarColor(
                requireActivity().window,
                ContextCompat.getColor(
                    requireContext(),
                    R.color.blue_primary
                )
            )
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initView() {
        binding.appBarLayout.addOnOffsetChangedListener(this)
        // With abs(range) < range/2 false, header touch forwarding stays off until the first
        // offset callback arrives.
        verticalOffset = binding.appBarLayout.totalScrollRange

        binding.assetHeader.btnAssetDetail.setOnClickListener {
            ActivityNavigator.start(
                requireContext(), WalletDetailListActivity.createIntent(
                    requireContext(), assetType = assetType
                )
            )
        }
        binding.btnWalletDetail.setOnClickListener {
            ActivityNavigator.start(
                requireContext(), WalletDetailListActivity.createIntent(
                    requireContext(), assetType = assetType
                )
            )
        }
        // Forward touches to the header while the app bar is mostly expanded
        binding.headerTouchArea.setOnTouchListener { _, event ->
            if (Math.abs(verticalOffset) < binding.appBarLayout.totalScrollRange / 2) {
                // Uses strict "<", so at exactly half the range the title is hidden but touches
                // are not forwarded; the header's dispatch result decides whether the touch counts
                // as consumed.
                binding.assetHeader.headerContainer.dispatchTouchEvent(event)
            } else {
                false
            }
        }

        // Title order must match the fragment order and the position mapping in
        // selectedTabPositionTransformAssetType.
        val titles = arrayListOf(
            getString(R.string.wallet_tab_otc_account),
            getString(R.string.wallet_tab_exchange_account),
            getString(R.string.wallet_tab_margin_account)
        )
        val fragments = arrayListOf<Fragment>(
            AssetListFragment.newInstance(
                "OTC"
            ), AssetListFragment.newInstance(
                "EXCHANGE"
            ), MarginAssetListFragment()
        )

        val pagerAdapter = WalletPagerAdapter(
            childFragmentManager, fragments, titles
        )
        binding.viewPager.adapter = pagerAdapter
        binding.viewPager.currentItem = 0
        // A limit of three keeps every page alive, so switching tabs does not recreate them.
        binding.viewPager.offscreenPageLimit = fragments.size
        // Builds the tabs from the adapter's page titles.
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Stops any running pull-to-refresh indicator when the user changes tab.
                binding.refreshLayout.finishRefresh()
                assetType =
                    selectedTabPositionTransformAssetType(tab.position)
                walletContainerViewModel.onAssetTypeSelected(assetType)
                //刷新总资产
                walletContainerViewModel.refreshTotalAsset(assetType)
                // The red packet button shows only on the OTC tab.
                when (tab.position) {
                    0 -> {//otc
                        binding.btnRedPacketFloating.visibility = View.VISIBLE
                    }
                    1 -> {//exchange
                        binding.btnRedPacketFloating.visibility = View.GONE
                    }
                    else -> {//margin
                        binding.btnRedPacketFloating.visibility = View.GONE
                    }

                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

        })
        // Re-sends the current tab's type before reloading; the indicator is closed at once
        // instead of waiting for data, and the total is not refreshed here.
        binding.refreshLayout.setOnRefreshListener {
            walletContainerViewModel.updateAssetType(
                selectedTabPositionTransformAssetType(binding.tabLayout.selectedTabPosition)
            )
            walletContainerViewModel.refreshAssets()
            binding.refreshLayout.finishRefresh()
        }

        binding.assetHeader.ivFiatExplain.setOnClickListener {
            // Empty title, explanation text as the body, shifted by dip2px(-4f).
            AlertPopup.show(
                activity,
                it,
                "",
                getString(R.string.wallet_fiat_explain),
                SystemUtils.dip2px(-4f)
            )
            EventTracker.track("asset_equal")
        }

        binding.btnRedPacketFloating.setOnClickListener {
            ActivityNavigator.start(
                requireContext(), RedPacketActivity::class.java
            )
            EventTracker.track("wallet_redpacket")
        }

        binding.assetHeader.tvTotalAssetConvert.setOnClickListener {
            // The picked currency comes back through chooseCurrencyLauncher.
            chooseCurrencyLauncher.launch(
                CurrencyChooseActivity.createIntent(
                    requireContext(), "WALLET", "wallet"
                )
            )
        }
        // Falls back to localizedMessage when message is null.
        walletContainerViewModel.errorLiveData().observe(viewLifecycleOwner, { error ->
            show(error.message ?: error.localizedMessage)
        })

        // Collection restarts each time the view lifecycle reaches CREATED and stops with the
        // view.
        launchAndRepeatWithViewLifecycle(Lifecycle.State.CREATED) {
            walletContainerViewModel.currencyCode().collect(WalletContainerCollector(this@WalletContainerFragment))
        }

        launchAndRepeatWithViewLifecycle(Lifecycle.State.CREATED) {
            // Every emission redraws the header; a null value shows the placeholder.
            walletContainerViewModel.totalAssetValue().collect { updateTotalAssetConvert(it) }
        }

    }
}
