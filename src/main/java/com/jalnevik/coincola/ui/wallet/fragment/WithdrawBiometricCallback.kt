/*
 * Handles the biometric prompt outcome for one withdrawal, keeping the address, amount, memo, tag,
 * secret_key and server nonce needed to finish it. Errors and failed attempts are reported to the
 * user through the fragment, and the negative button falls back to the password dialog. On success
 * the nonce is signed and the signature goes to requestWithdrawFromBio.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import android.util.Base64
import androidx.biometric.BiometricPrompt
import com.jalnevik.coincola.bean.biometric.BiometricNonceResponse
import com.jalnevik.coincola.support.biometric.BiometricAuthCallback
import com.jalnevik.coincola.support.biometric.BiometricCipher

class WithdrawBiometricCallback(
    private val fragment: WithdrawFragment,
    private val address: String,
    private val amount: String,
    private val memo: String,
    private val tag: String?,
    private val secret_key: String,
    private val response: BiometricNonceResponse,
) : BiometricAuthCallback() {
    override fun onError(throwable: Throwable) {
        super.onError(throwable)
        fragment.show(throwable.message)
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        super.onAuthenticationError(errorCode, errString)
        // Only the negative button leads to password entry. Every other code, such as a user
        // cancel, shows errString.
        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            fragment.showPasswordInputDialog(address, tag, amount, memo, false)
        } else {
            fragment.show(errString)
        }
    }

    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
        // BiometricPrompt calls this for each rejected attempt while the prompt stays open, so the
        // message can appear several times.
        fragment.show("onAuthenticationFailed")
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        super.onAuthenticationSucceeded(result)
        // Signs the key joined with the server nonce and encodes it as URL-safe Base64.
        val signResult =
            runCatching {
                val signedData = "$secret_key${response.nonce}".toByteArray(Charsets.UTF_8)
                val signBytes = BiometricCipher.sign(signedData, secret_key)
                Base64.encodeToString(signBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            }

        // Exactly one branch runs. Success submits the withdrawal, and any exception from
        // building, signing or encoding shows its message.
        signResult.getOrNull()?.let { signDataBase64 ->
            fragment.requestWithdrawFromBio(address, tag, amount, memo, secret_key, signDataBase64)
        }
        signResult.exceptionOrNull()?.let { throwable ->
            fragment.show(throwable.message)
        }
    }

}
