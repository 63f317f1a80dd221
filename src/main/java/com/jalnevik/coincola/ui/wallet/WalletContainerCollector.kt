package com.jalnevik.coincola.ui.wallet

import kotlinx.coroutines.flow.FlowCollector

/**
 * Follows the wallet's display fiat: once it changes, the header shows the placeholder with the
 * new fiat until the total in it is collected.
 */
class WalletContainerCollector(private val fragment: WalletContainerFragment) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        fragment.updateTotalAssetConvert(null)
    }
}
