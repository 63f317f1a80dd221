/*
 * Guides the user through turning on biometric login. Tapping open first checks enrollment: with
 * nothing enrolled it offers a dialog that leads to system enrollment settings. Otherwise it
 * fetches a LOGIN nonce for the user's identifier, runs the biometric prompt, signs the identifier
 * plus the nonce with the key held under that identifier, and sends the encoded public key and
 * signature to the server. On success the helper records the identifier as enabled and the screen
 * closes; on a server rejection some response codes reset the local biometric state. Skip simply
 * closes the screen.
 */
package com.jalnevik.coincola.ui.account.login

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingActivityKT2
import com.jalnevik.coincola.support.biometric.BiometricAuthCallback
import com.jalnevik.coincola.support.biometric.BiometricCipher
import com.jalnevik.coincola.support.biometric.BiometricHelper
import com.jalnevik.coincola.view.dialog.ConfirmBottomSheet
import com.jalnevik.coincola.databinding.ActivityBiometricLoginGuideBinding
import kotlinx.coroutines.launch
import session.UserSession

class BiometricLoginGuide : BaseBindingActivityKT2<ActivityBiometricLoginGuideBinding>() {
    
    /**
     * Created in onCreate and shared by the enrollment check, key lookup and enable calls; being
     * lateinit, any use before onCreate throws.
     */
    private lateinit var biometricHelper: BiometricHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        biometricHelper = BiometricHelper(this)
        
        binding!!.openButton.setOnClickListener {
            // Only the not-enrolled status gets the settings dialog; every other status goes to
            // openAuthenticate and is left to the helper and the prompt callbacks.
            if (biometricHelper.getBiometricStatus() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                val title = getString(R.string.warm_tips)
                val desc = getString(R.string.biometric_error_none_enrolled_tips)
                showConfirmDialog(title, desc)
            } else {
                openAuthenticate()
            }
        }

        binding!!.skipButton.setOnClickListener {
            finish()
        }
    }
    private fun showConfirmDialog(title: String, tips: String) {
        val dialog = ConfirmBottomSheet.newInstance(title, tips)
        dialog.show(supportFragmentManager, "TipsConfirmBottomSheet")
        // The sheet is dismissed before settings open, so it is gone when the user comes back.
        dialog.setPositiveButton(getString(R.string.password_input_dialog_confirm)) { _, _ ->
            dialog.dismiss()
            try {
                // Open the enrollment screen that exists on this API level
                val action: String
                // ACTION_BIOMETRIC_ENROLL exists from Android 11 and fingerprint enrollment from
                // Android 9; older devices get the general security settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    action = Settings.ACTION_BIOMETRIC_ENROLL
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    action = Settings.ACTION_FINGERPRINT_ENROLL
                } else {
                    action = Settings.ACTION_SECURITY_SETTINGS
                }
                val intent = Intent(action)
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
                startActivity(intent)
            }
        }
        dialog.setNegativeButton(getString(R.string.cancel)) { _, _ -> dialog.dismiss() }
    }
    private fun openAuthenticate() {
        lifecycleScope.launch {
            showLoadingDialog()
            // The helper derives the identifier from the current user id, and it keys both the
            // nonce request and the key entry used for signing.
            val identifier =
                biometricHelper.getIdentifier(UserSession.getInstance().userId)
            // runCatching sends network errors and unsuccessful responses, wrapped in
            // ApiResponseException, to onFailure, so the loading dialog is dismissed on both
            // paths.
            runCatching {
                val api =
                    RetrofitClient.instance.loginRegisterKTApi
                // The !! turns a null response body into a NullPointerException that reaches
                // onFailure.
                val nonceResp = api.getBiometricNonce("LOGIN", identifier)!!
                if (nonceResp.success) nonceResp.data!! else throw ApiResponseException(
                    nonceResp
                )
            }.onSuccess { value ->
                dismissLoadingDialog()
                // The prompt runs only after a nonce has arrived, so the signature made below
                // covers the value the server just issued.
                biometricHelper.enableLoginBiometric(
                    identifier,
                    object : BiometricAuthCallback() {
                        public override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            super.onAuthenticationSucceeded(result)
                            try {
                                val publicKey = BiometricCipher.getPublicKey(identifier)

                                val keyBytes = publicKey.getEncoded()
                                // URL-safe, unwrapped and unpadded Base64, so a 32-byte value
                                // becomes 43 characters instead of 44 with padding.
                                val pub: String =
                                    Base64.encodeToString(keyBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                                // The signed message is the identifier directly followed by the
                                // nonce, so identifier "abc" and nonce "123" sign the bytes of
                                // "abc123".
                                val data = (identifier + value.nonce).toByteArray()
                                val bytes = BiometricCipher.sign(data, identifier)
                                val sign: String =
                                    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                                turnOnBiometricsLogin(pub, identifier, sign)
                            } catch (e: Exception) {
                                showToast(e.message)
                                e.printStackTrace()
                            }
                        }

                        
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            showToast(e.message)
                        }

                        
                        // Prompt errors such as cancellation or lockout are shown to the user as
                        // the prompt reports them.
                        public override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            super.onAuthenticationError(errorCode, errString)
                            showToast(errString)
                        }

                        // A biometric that is not recognised leaves the prompt open for another
                        // attempt, so it is only logged.
                        public override fun onAuthenticationFailed() {
                            super.onAuthenticationFailed()
                            Logger.w("LoginPasswordSettingsActivity", "onAuthenticationFailed")
                        }
                    })
            }.onFailure { e ->
                dismissLoadingDialog()
                showToast(
                    e.message
                )
                e.printStackTrace()
            }
        }
    }
    /**
     * Runs in its own coroutine because it is called from the biometric success callback, after
     * the nonce coroutine has already finished.
     */
    private fun turnOnBiometricsLogin(publicKey: String, identifier: String, sign: String) {
        lifecycleScope.launch {
            showLoadingDialog()
            runCatching {
                val api =
                    RetrofitClient.instance.loginRegisterKTApi
                val openResp =
                    api.turnOnBiometrics(publicKey, identifier, sign, "LOGIN")!!
                if (openResp.success) openResp.data else throw ApiResponseException(
                    openResp
                )
            }.onSuccess { i ->
                dismissLoadingDialog()
                showToast(getString(R.string.security_bio_login_enabled))
                // The local enabled flag is written only after the server accepted the key.
                biometricHelper.setBiometricEnabled(identifier, "LOGIN")

                binding?.root?.postDelayed({
                    finish()
                }, 1)
                finish()
            }.onFailure { e ->
                dismissLoadingDialog()
                e.printStackTrace()
                if (e is ApiResponseException) {
                    showToast(e.getResponse().message)
                    // Keep the local biometric state in line with the server's rejection
                    when (e.getResponseCode()) {
                        1206 -> biometricHelper.setPlatformBiometricDisabled(
                            identifier
                        )

                        1207, 1209, 1210 -> biometricHelper.disableBiometric(
                            identifier
                        )
                    }
                } else {
                    // Failures that are not API errors, such as network errors or a null body,
                    // show only their exception message.
                    showToast(e.message)
                }
            }
        }
    }

}
