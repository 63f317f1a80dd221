/*
 * Maps each stage of a withdrawal response flow onto the fragment and reports most outcomes
 * through the password dialog when one is set. StartResponse and FinishResponse bracket the
 * request with the loading dialog. Success reduces the shown balance, clears the input, triggers
 * refreshAsset and, when isBiometric is set, shows the biometric payment guide. Failure branches
 * never touch biometric keys.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.adapter.CCHttpException
import com.jalnevik.coincola.model.network.retrofit.response.ApiEmptyResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiErrorResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiFailedResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiSuccessResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.FinishResponse
import com.jalnevik.coincola.model.network.retrofit.response.StartResponse
import com.jalnevik.coincola.view.dialog.BiometricPaymentGuideDialog
import com.jalnevik.coincola.view.dialog.DialogUtils
import java.math.BigDecimal
import kotlinx.coroutines.flow.FlowCollector

class WithdrawResponseCollector<T>(
    private val fragment: WithdrawFragment,
    private val isBiometric: Boolean,
) : FlowCollector<BaseResponse<T>> {
    override suspend fun emit(value: BaseResponse<T>) {
        when (value) {
            is StartResponse -> fragment.showLoadingDialog()
            is ApiSuccessResponse -> {
                // Because of the safe call, a null password dialog skips this update, as it does
                // in every assertsPasswordDialog call here.
                fragment.assertsPasswordDialog?.setSuccess()
                fragment.show(fragment.getString(R.string.wallet_withdrawal_success))
                val amount = fragment.amount
                // Deduct the withdrawn amount locally; fall back to zero when the balance is unreadable
                fragment.assetItem.available = (fragment.assetItem.available?.toBigDecimalOrNull()
                    ?.subtract(BigDecimal(amount)) ?: BigDecimal.ZERO)?.toPlainString() ?: "0"
                fragment.clearText()
                fragment.walletOperatorViewModel.refreshAsset(fragment.assetType, fragment.cryptoCurrency)
                // The guide appears only after a successful withdrawal, and only when the caller
                // passed isBiometric as true.
                if (isBiometric) {
                    BiometricPaymentGuideDialog.show(fragment.childFragmentManager)
                }
            }
            is ApiEmptyResponse -> {}
            is ApiErrorResponse -> {
                val error = value.error
                if (error is CCHttpException) {
                    // The CCHttpException message goes into the password dialog rather than onto
                    // the fragment.
                    fragment.assertsPasswordDialog?.setError(error.message)
                } else {
                    // The request may or may not have gone through
                    fragment.assertsPasswordDialog?.setSuccess()
                    DialogUtils.showMessageDialog(
                        fragment.activity,
                        fragment.getString(R.string.warm_tips),
                        fragment.getString(R.string.wallet_withdraw_results_unknown)
                    )
                }
            }
            is ApiFailedResponse -> {
                val code = value.code
                val message = value.message
                // Code 10 means the request timed out
                if (code.toInt() == 10) {
                    fragment.assertsPasswordDialog?.setError(fragment.getString(R.string.socket_time_out))
                } else {
                    // Every code other than 10 shows the server message in the password dialog,
                    // with no code-specific handling.
                    fragment.assertsPasswordDialog?.setError(message)
                }
            }
            is FinishResponse -> fragment.dismissLoadingDialog()
        }
    }

}
