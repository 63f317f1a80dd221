package com.jalnevik.coincola.support.biometric

import androidx.biometric.BiometricPrompt

/**
 * A biometric prompt callback that also hears of failures before the prompt could be shown, such
 * as a signing key that could not be created.
 */
open class BiometricAuthCallback : BiometricPrompt.AuthenticationCallback() {

    open fun onError(e: Throwable) {
    }
}
