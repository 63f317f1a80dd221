/*
 * Handles the outcome of a biometric prompt for releasing coin on an order. Each override first
 * calls the base class, then reports errors as toasts on the activity. On success it signs the
 * password joined with the server nonce, Base64-encodes the signature and passes it with the
 * password to releaseCoinFromBiometric. Pressing the negative button falls back to payment
 * password entry instead.
 */
package com.jalnevik.coincola.ui.message

import android.util.Base64
import androidx.biometric.BiometricPrompt
import com.jalnevik.coincola.bean.biometric.BiometricNonceResponse
import com.jalnevik.coincola.support.biometric.BiometricAuthCallback as BaseBiometricCallback
import com.jalnevik.coincola.support.biometric.BiometricCipher

class BiometricAuthCallback(
    private val activity: OrderDetailActivity,
    private val chatId: String,
    private val password: String,
    private val response: BiometricNonceResponse
) : BaseBiometricCallback() {

  override fun onError(e: Throwable) {
    super.onError(e)
    activity.showToast(e.message)
  }

  override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
    super.onAuthenticationError(errorCode, errString)
    when (errorCode) {
      // The negative button calls showPaymentPassword with false instead of showing an error toast.
      BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
        activity.showPaymentPassword(chatId, false)
      }
      else -> {
        activity.showToast(errString)
      }
    }
  }

  /**
   * Only the base class reacts to a single failed attempt; the activity is not told.
   */
  override fun onAuthenticationFailed() {
    super.onAuthenticationFailed()
  }

  override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
    super.onAuthenticationSucceeded(result)
    // Encryption or encoding errors become a toast, so releaseCoinFromBiometric only receives a finished
    // signature.
    runCatching {
          // The signed data is the password followed by the nonce, so changing this order changes
          // the signature.
          val data = password + response.nonce
          val signBytes = BiometricCipher.sign(data.toByteArray(), password)
          // URL-safe Base64 without padding or line breaks
          Base64.encodeToString(
              signBytes,
              Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP
          )
        }
        .also {
          it.onSuccess { signData -> activity.releaseCoinFromBiometric(chatId, password, signData) }
          it.onFailure { activity.showToast(it.message) }
        }
  }
}
