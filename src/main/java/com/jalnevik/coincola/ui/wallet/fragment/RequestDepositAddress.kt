package com.jalnevik.coincola.ui.wallet.fragment

import com.jalnevik.coincola.model.network.retrofit.RetrofitClient

class RequestDepositAddress(private val withLoading: Boolean, private val parent: DepositFragment) {
    suspend operator fun invoke() {
        if (withLoading) {
            parent.showLoadingDialog()
        }
        val token = parent.tokenType
        // Only "EXCHANGE" uses the exchange endpoint. Any other asset type falls through to the
        // list call, which asks for the first page of up to 30 addresses.
        val result = when (parent.assetType) {
            "EXCHANGE" -> {
                RetrofitClient.getInstance().request { apiService ->
                    apiService.getExchangeDepositAddress(
                        cryptoCode = parent.cryptoCurrency, token = token
                    )
                }
            }

            else -> {
                RetrofitClient.getInstance().request { apiService ->
                    apiService.getDepositAddresses(
                        cryptoCode = parent.cryptoCurrency, token = token, limit = 30, offset = 0
                    )
                }
            }

        }
        result?.onSuccess {
            it.tip?.let { tip ->
                parent.initReminderView(
                    content = tip, cryptoCode = parent.cryptoCurrency, token = token
                )
            }
            // Of the returned addresses, only the first is cached and bound. An empty or absent
            // list binds nothing.
            it.data?.addresses?.let { addresses ->
                if (addresses.isNotEmpty()) {
                    parent.addAddressToCache(addresses[0], token)
                    parent.bindData(address = addresses[0], token = token)
                }
            }
            parent.dismissLoadingDialog()
        }
        result?.onFailure {
            // When the fragment is hidden, the message is kept in errorMessage instead of being
            // shown.
            if (parent.isFragmentVisible()) {
                parent.show(it.message)
            } else {
                parent.errorMessage = it.message
            }
            // A failure binds a null address for the same token.
            parent.bindData(address = null, token = token)
            parent.dismissLoadingDialog()
        }
    }
}
