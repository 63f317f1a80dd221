/*
 * Turns each stage of a withdrawal response flow into fragment UI updates and, on some failure
 * codes, biometric key upkeep. StartResponse opens the loading dialog and FinishResponse closes
 * it, so the other branches run between them. On success the shown balance is reduced locally
 * before refreshAsset asks the view model for fresh data. The password names which biometric key
 * or setting the failure branches act on.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import com.jalnevik.coincola.R
import com.jalnevik.coincola.support.biometric.BiometricCipher
import com.jalnevik.coincola.model.network.retrofit.adapter.CCHttpException
import com.jalnevik.coincola.model.network.retrofit.response.ApiEmptyResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiErrorResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiFailedResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiSuccessResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.FinishResponse
import com.jalnevik.coincola.model.network.retrofit.response.StartResponse
import com.jalnevik.coincola.view.dialog.DialogUtils
import java.math.BigDecimal
import kotlinx.coroutines.flow.FlowCollector

class WithdrawBioResponseCollector<T>(
    private val fragment: WithdrawFragment,
    private val password: String
) : FlowCollector<BaseResponse<T>> {

    override suspend fun emit(value: BaseResponse<T>) {
        // ApiEmptyResponse changes nothing on screen, so the loading dialog stays up until
        // FinishResponse arrives.
        when (value) {
            is StartResponse -> fragment.showLoadingDialog()
            is ApiSuccessResponse -> {
                fragment.show(fragment.getString(R.string.wallet_withdrawal_success))
                val amount = fragment.amount
                // BigDecimal keeps the subtraction free of floating-point rounding: an available
                // of "5.00" and an amount of 1.5 give "3.50", whose scale follows the larger of
                // the two.
                fragment.assetItem.available =
                    BigDecimal(fragment.assetItem.available).subtract(BigDecimal(amount)).toPlainString()
                fragment.clearText()
                fragment.walletOperatorViewModel.refreshAsset(fragment.assetType, fragment.cryptoCurrency)
            }
            is ApiEmptyResponse -> {}
            is ApiErrorResponse -> {
                val error = value.error
                // Only a CCHttpException has its message shown directly; any other error leaves
                // the outcome unknown, so a dialog says the result could not be determined.
                if (error is CCHttpException) {
                    fragment.show(error.message)
                } else {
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
                when (code.toInt()) {
                    // Request timed out
                    10 -> fragment.show(fragment.getString(R.string.socket_time_out))
                    // Code 1206 calls disableBiometric with the password, while codes 1207 to 1209
                    // keep biometrics on but rebuild the key.
                    1206 -> {
                        fragment.show(message)
                        fragment.biometricHelper.disableBiometric(password)
                    }
                    1207, 1208, 1209 -> {
                        // Replace the stored biometric key
                        fragment.show(message)
                        // The delete must come first so that generateKey starts with no key for
                        // this password.
                        BiometricCipher.deleteKey(password)
                        BiometricCipher.generateKey(password)
                    }
                    else -> fragment.show(message)
                }
            }
            is FinishResponse -> fragment.dismissLoadingDialog()
        }
    }
}
