package com.jalnevik.coincola.ui.wallet

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.databinding.FragmentAssetListBinding
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.wallet.adapter.AssetListAdapter
import com.jalnevik.coincola.ui.wallet.vm.WalletContainerViewModel
import com.jalnevik.coincola.utils.ActivityNavigator

/**
 * One page of the wallet tab: the OTC or EXCHANGE account's assets, from the WalletContainerViewModel
 * of the hosting activity. A row opens the operations on that asset.
 */
class AssetListFragment : ViewPagerBindingFragment<FragmentAssetListBinding>() {

    private val walletContainerViewModel by lazy {
        ViewModelProvider(requireActivity())[WalletContainerViewModel::class.java]
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        val assetType = requireArguments().getString(EXTRA_ASSET_TYPE)!!
        val adapter = AssetListAdapter()
        adapter.setOnItemClickListener { _, position ->
            adapter.getItem(position)?.also { item ->
                // WalletOperatorActivity waits for the main-screen cycle: named by class until it enters the build.
                ActivityNavigator.start(
                    requireActivity(),
                    Intent().setClassName(requireContext(), "com.jalnevik.coincola.ui.wallet.WalletOperatorActivity")
                        .putExtra("asset_item", item).putExtra("operator", 0).putExtra("asset_type", assetType)
                )
            }
        }
        binding.rvAsset.layoutManager = LinearLayoutManager(context)
        binding.rvAsset.adapter = adapter
        walletContainerViewModel.assets(assetType).observe(viewLifecycleOwner) { adapter.setList(it) }
    }

    companion object {
        private const val EXTRA_ASSET_TYPE = "asset_type"

        @JvmStatic
        fun newInstance(assetType: String): AssetListFragment = AssetListFragment().apply {
            arguments = Bundle().apply { putString(EXTRA_ASSET_TYPE, assetType) }
        }
    }
}
