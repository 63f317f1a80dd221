/*
 * Shows a low-balance reason dialog for an advertisement whose positive button opens the wallet
 * screen for that ad's crypto currency so the user can deposit.
 */
package com.jalnevik.coincola.ui.ad.manage

import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.ui.ad.viewmodel.AdBalanceCheckResult
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class BelowThresholdDialog(
    private val fragment: AdPublishListFragment,
    private val checkResult: AdBalanceCheckResult?,
    private val advertisement: MyAdvertisementItemBean,
)  {

    fun show(){
        // Only valid for a BelowThreshold result, because null or any other result fails this
        // cast.
        val balance = (checkResult as AdBalanceCheckResult.BelowThreshold).balance
        // The message is filled with the balance first, then the ad's crypto currency.
        val message = fragment.getString(R.string.advertiser_manage_disabled_balance,balance,advertisement.crypto_currency)
        val positiveButton = fragment.getString(R.string.wallet_deposit)
        fragment.showReasonAlertDialog(message, positiveButton
        ) { di, i ->
            di.dismiss()
            val context = fragment.requireContext()
            val intent =
                WalletOperatorActivity.newIntentWithSymbol(
                    context,
                    advertisement.crypto_currency,
                    "OTC",
                    0
                )
            ActivityNavigator.start(fragment.requireContext(), intent)
            SensorsDataAutoTrackHelper.trackDialog(di, i)
        }
    }
}
