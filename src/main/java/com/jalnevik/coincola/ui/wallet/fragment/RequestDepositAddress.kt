/*
 * Fetches a deposit address for the parent DepositFragment and feeds the result back into it: it
 * can show a loading dialog, picks the endpoint by asset type, then binds the data and dismisses
 * the dialog on either success or failure.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import com.jalnevik.coincola.model.network.retrofit.RetrofitClient

class RequestDepositAddress(private val withLoading: Boolean, private val parent: DepositFragment) {
    suspend operator fun invoke() {
        if (withLoading) {
            parent.showLoadingDialog()
        }
        val token = parent.tokenType
        // Only an asset type of exactly "EXCHANGE" uses the exchange endpoint; any other value
        // uses the address list, taking 30 entries from offset 0.
        val result = when (parent.assetType) {
            "EXCHANGE" -> {
                RetrofitClient.instance.requestWithTip { apiService ->
                    apiService.getExchangeDepositAddress(
                        currency = parent.cryptoCurrency, tokenType = token
                    )
                }
            }

            else -> {
                RetrofitClient.instance.requestWithTip { apiService ->
                    apiService.getDepositAddresses(
                        cryptoCurrency = parent.cryptoCurrency, tokenType = token, limit = 30, offset = 0
                    )
                }
            }

        }
        result?.onSuccess {
            it.tip?.let { tip ->
                parent.initReminderView(
                    depositReminder = tip, crypto = parent.cryptoCurrency, token = token
                )
            }
            // Only the first address is cached and bound; an empty or missing list binds nothing.
            it.data?.addresses?.let { addresses ->
                if (addresses.isNotEmpty()) {
                    parent.addAddressToCache(addresses[0], token)
                    parent.bindData(addressBean = addresses[0], tokenType = token)
                }
            }
            parent.dismissLoadingDialog()
        }
        result?.onFailure {
            // A hidden fragment stores the message in errorMessage rather than showing it.
            if (parent.isFragmentVisible) {
                parent.show(it.message)
            } else {
                parent.errorMessage = it.message
            }
            parent.bindData(addressBean = null, tokenType = token)
            parent.dismissLoadingDialog()
        }
    }
}
