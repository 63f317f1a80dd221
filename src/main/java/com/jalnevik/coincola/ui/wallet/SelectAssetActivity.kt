/*
 * Lets the user pick one asset symbol, then opens WalletOperatorActivity with that symbol, the
 * asset type and the operator code, and closes itself. Callers build the launch Intent with
 * createIntent. onCreate reads the extras, falls back to the remote-config list for the asset
 * type, narrows the list for operator 3, and hands it to the adapter. The click handler then
 * indexes the same assetList, so the list must not change after it is handed to the adapter.
 */
package com.jalnevik.coincola.ui.wallet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.wallet.adapter.SelectAssetAdapter
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.databinding.ActivitySelectAssetBinding

class SelectAssetActivity : BaseBindingActivityKT<ActivitySelectAssetBinding>() {
    companion object {
        private const val ASSET_LIST_EXTRA = "asset_list"
        private const val ASSET_TYPE_EXTRA = "asset_type"
        private const val OPERATOR_EXTRA = "operator"

        /**
         * When assetList is null no extra is added, and onCreate loads the list for assetType from
         * remote config.
         */
        fun createIntent(
            context: Context,
            assetList: ArrayList<String>? = null,
            assetType: String,
            operator: Int
        ): Intent {
            val intent = Intent(context, SelectAssetActivity::class.java)
            if (assetList != null) {
                intent.putExtra(ASSET_LIST_EXTRA, assetList)
            }
            intent.putExtra(ASSET_TYPE_EXTRA, assetType)
            intent.putExtra(OPERATOR_EXTRA, operator)
            return intent
        }
    }

    private var assetList = mutableListOf<String>()
    private lateinit var assetType: String
    private var operator = 0
    private lateinit var adapter: SelectAssetAdapter
    private val config = AppConfig.instance.remoteConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This throws if the extra is absent; createIntent always sets it.
        assetType = intent.getStringExtra(ASSET_TYPE_EXTRA)!!
        operator = intent.getIntExtra(OPERATOR_EXTRA, 0)
        if (intent.hasExtra(ASSET_LIST_EXTRA)) {
            intent.getStringArrayListExtra(ASSET_LIST_EXTRA).also {
                if (it != null) {
                    assetList = it
                }
            }
        }
        // This also runs when an empty list was passed in; an asset type not listed below leaves
        // the list empty.
        if (assetList.isEmpty()) {
            when (assetType) {
                "MARGIN" -> {
                    assetList = config.getMarginSymbols().toMutableList()
                }
                "EXCHANGE" -> {
                    assetList = config.getExchangeSymbols().toMutableList()
                }
                "OTC" -> {
                    assetList = config.getOtcSymbols().toMutableList()
                }
            }
        }
        // "MARGIN" selects the adapter's true mode and the symbol title; all other types get false
        // and the coin title.
        if (assetType == "MARGIN") {
            adapter = SelectAssetAdapter(true)
            binding.titleBar.setTextCenter(getString(R.string.wallet_select_symbol))
        } else {
            adapter = SelectAssetAdapter(false)
            binding.titleBar.setTextCenter(getString(R.string.wallet_select_coin))
        }
        if (operator == 3) {
            // Keep only the assets that the counterpart account also lists
            val list = if (assetType == "EXCHANGE") {
                config.getOtcSymbols()
            } else if (assetType == "OTC") {
                config.getExchangeSymbols()
            } else {
                null
            }
            if (list != null) {
                // Walking backwards keeps removeAt from shifting indices not yet visited. Example:
                // [A, B, C] checked against [A, C] keeps C at 2, removes B at 1, keeps A at 0,
                // giving [A, C]. For "MARGIN" the list is null and nothing is removed.
                for (i in assetList.size - 1 downTo 0) {
                    if (!list.contains(assetList[i])) {
                        assetList.removeAt(i)
                    }
                }
            }
        }
        adapter.setList(assetList)
        binding.rvAsset.layoutManager = LinearLayoutManager(this)
        binding.rvAsset.adapter = adapter
        adapter.setOnItemClickListener { view, position ->
            handleItemClick(
                view,
                position
            )
        }
    }

    private fun handleItemClick(view: View, position: Int) {
        // The adapter was filled from assetList, so the tapped position indexes the same symbol
        // here.
        val s = assetList[position]
        ActivityNavigator.start(
            this,
            WalletOperatorActivity.newIntentWithSymbol(this, s, assetType, operator)
        )
        // Finishing means back from the operator screen skips this picker.
        finish()
    }

    private fun emptyHookOne(){}
    private fun emptyHookTwo(){}
}
