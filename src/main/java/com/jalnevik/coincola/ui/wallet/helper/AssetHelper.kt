package com.jalnevik.coincola.ui.wallet.helper

import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.AssetItemBean
import com.jalnevik.coincola.databinding.WalletOperatorAssetHeaderBinding

/**
 * The wallet operator screen's header for a coin of the OTC or exchange account: its total,
 * available and frozen quantities.
 */
class AssetHelper {

    private var binding: WalletOperatorAssetHeaderBinding? = null

    fun bind(binding: WalletOperatorAssetHeaderBinding) {
        this.binding = binding
    }

    fun update(asset: AssetItemBean) {
        val binding = binding ?: return
        binding.tvCoin.text = asset.cryptoCurrency
        binding.tvTotal.text = asset.getTotal()?.toPlainString()
        binding.tvDetail.text = binding.root.context.getString(R.string.wallet_asset_available_frozen, asset.available, asset.holds)
    }
}
