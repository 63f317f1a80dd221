/*
 * Shows the margin account's asset list and its fiat total, and offers buttons that open asset
 * selection or per-asset operations. Data comes from the WalletContainerViewModel scoped to the
 * host activity: the marginSymbols LiveData fills the adapter, and the assetFiatTotal flow passes
 * through handleAssetTotal to setAssetConvert, which writes the total and currency labels. Borrow,
 * repay and transfer open SelectAssetActivity with "MARGIN" and operator codes 4, 5 and 3, while a
 * row tap opens WalletOperatorActivity directly with operator 0.
 */
package com.jalnevik.coincola.ui.wallet

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.bean.wallet.AccountValue
import com.jalnevik.coincola.bean.wallet.AssetFiatTotal
import com.jalnevik.coincola.databinding.FragmentMarginAssetListBinding
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.wallet.adapter.AssetListAdapter
import com.jalnevik.coincola.ui.wallet.vm.WalletContainerViewModel
import com.jalnevik.coincola.utils.ActivityNavigator
import kotlinx.coroutines.launch

class MarginAssetListFragment : ViewPagerBindingFragment<FragmentMarginAssetListBinding>() {
    /**
     * Created on first use and scoped to the activity, so it is the same instance as any other
     * screen of that activity gets; it needs the fragment to be attached when first read.
     */
    private val walletContainerViewModel: WalletContainerViewModel by lazy {
        ViewModelProvider(requireActivity()).get(
            WalletContainerViewModel::class.java
        )
    }
    private lateinit var adapter: AssetListAdapter

    /**
     * With null the fiat value shows a placeholder, and the currency label is refreshed from the
     * current currencyCode either way; the safe calls make this do nothing while there is no
     * binding.
     */
    fun setAssetConvert(assetTotal: AccountValue?){
        if (assetTotal!=null){
            binding?.tvFiatValue?.text = assetTotal.fiatValue
        }else{
            binding?.tvFiatValue?.text =  "- - - - - - - -"
        }
        binding?.tvFiat?.text = walletContainerViewModel.currencyCode().value
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding.rvAsset.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        (binding.rvAsset.itemAnimator as? DefaultItemAnimator)?.supportsChangeAnimations = false
        adapter = AssetListAdapter()
        // Nothing happens if the adapter returns no item for the tapped position.
        adapter.setOnItemClickListener { _, position ->
            adapter.getItem(position)?.also { item ->
                ActivityNavigator.start(
                    requireActivity(),
                    WalletOperatorActivity.newIntentWithAsset(requireContext(), item, "MARGIN", 0)
                )
            }
        }
        binding.rvAsset.adapter = adapter
        binding.btnBorrow.setOnClickListener {
            EventTracker.track("margin_trade_borrow2")
            val intent = SelectAssetActivity.createIntent(requireContext(), null, "MARGIN", 4)
            ActivityNavigator.start(requireContext(), intent)
        }
        binding.btnRepay.setOnClickListener {
            EventTracker.track("margin_trade_repay2")
            val intent = SelectAssetActivity.createIntent(requireContext(), null, "MARGIN", 5)
            ActivityNavigator.start(requireContext(), intent)
        }
        binding.btnTransfer.setOnClickListener {
            EventTracker.track("margin_trade_transfer2")
            val intent = SelectAssetActivity.createIntent(requireContext(), null, "MARGIN", 3)
            ActivityNavigator.start(requireContext(), intent)
        }
        // Each emitted list replaces the adapter's whole contents.
        walletContainerViewModel.marginSymbols().observe(this) {
            adapter.setList(it)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED; it is cancelled below that
            // and restarted on return, so totals are applied only while the screen is visible.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                walletContainerViewModel.assetFiatTotal().collect { handleAssetTotal(it) }
            }
        }
    }

    /**
     * Example: a total whose fiat equals the current currencyCode uses its "MARGIN" entry, or null
     * if there is none, which shows the placeholder. A total in another currency changes nothing
     * and keeps the previous text.
     */
    private fun handleAssetTotal(total: AssetFiatTotal?) {
        if (total != null){
            if( total.fiat == walletContainerViewModel.currencyCode().value){
                setAssetConvert(total.accountValues["MARGIN"])
            }
        }else{
            setAssetConvert(null)
        }
    }
}
