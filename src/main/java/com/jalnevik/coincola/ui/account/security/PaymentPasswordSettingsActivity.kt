/*
 * Screen for managing the payment password and switching biometric payment on or off. On every
 * resume, onResume shows the password rows that fit whether a payment password exists, then calls
 * checkBiometricState to match the switch and the local "PAYMENT" flag to the server. Turning the
 * switch on runs PaymentPasswordDialog, then onPasswordEntered, verifyPaymentPassword,
 * openAuthenticate (server nonce, biometric prompt, signature) and finally
 * turnOnBiometricsPayment. Turning it off runs showDeactivateSheet and then turnOffBiometrics. The
 * code sets paymentSwitch itself on each outcome, and biometricHelper holds the local
 * per-identifier flags.
 */
package com.jalnevik.coincola.ui.account.security

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.View
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.PasswordEncryptor
import com.jalnevik.coincola.support.base.BaseBindingActivityKT2
import com.jalnevik.coincola.support.biometric.BiometricAuthCallback
import com.jalnevik.coincola.support.biometric.BiometricCipher
import com.jalnevik.coincola.support.biometric.BiometricHelper
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.view.dialog.ConfirmBottomSheet
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.jalnevik.coincola.databinding.PaymentPasswordSettingsBinding
import kotlinx.coroutines.launch
import session.UserSession

/**
 * Implements PasswordInputListener so that the payment password dialog passes the typed password
 * back through onPasswordEntered.
 */
class PaymentPasswordSettingsActivity : BaseBindingActivityKT2<PaymentPasswordSettingsBinding>(), PaymentPasswordDialog.PasswordInputListener {
    /**
     * Lazy, so the helper is built on first use after the activity exists rather than during
     * construction.
     */
    private val biometricHelper by lazy { BiometricHelper(this) }

    /**
     * Assigned only when the dialog is shown from the biometric row. Until then it is null, so the
     * setError and setSuccess calls made through ?. do nothing.
     */
    private var paymentPasswordDialog: PaymentPasswordDialog? = null

    /**
     * Shown only when the device has no biometrics enrolled. Confirm closes the sheet and opens
     * the enrollment settings, and cancel only closes it.
     */
    private fun showTipsSheet(title: String, desc: String) {
        val tipsConfirmBottomSheet = ConfirmBottomSheet.newInstance(title, desc)
        tipsConfirmBottomSheet.show(supportFragmentManager, "TipsConfirmBottomSheet")
        tipsConfirmBottomSheet.setPositiveButton(getString(R.string.password_input_dialog_confirm)) { _, _ ->
            tipsConfirmBottomSheet.dismiss()
            toEnrollBiometric()
        }
        tipsConfirmBottomSheet.setNegativeButton(getString(R.string.cancel)) { _, _ ->
            tipsConfirmBottomSheet.dismiss()
        }
    }

    /**
     * Picks the most specific settings screen the API level offers. API 30 and up gets biometric
     * enrollment, API 28 to 29 gets fingerprint enrollment, and older versions get the general
     * security settings. If the device has no activity for the chosen action, the security
     * settings screen is opened instead.
     */
    private fun toEnrollBiometric() {
        try {
            val intent = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                    Intent(Settings.ACTION_FINGERPRINT_ENROLL)
                }
                else -> {
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                }
            }
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
            startActivity(intent)
        }
    }

    /**
     * If the device lacks biometric support, the row is hidden and the method returns before any
     * loading dialog is shown, so nothing needs undoing. Otherwise the local flag is read first:
     * when it is off, the switch is unchecked and the server is not asked. When it is on, the
     * server's answer decides both the switch and the local flag.
     */
    private fun checkBiometricState() {
        lifecycleScope.launch {
            if (!biometricHelper.checkBiometricSupport()) {
                binding!!.biometricPayment.visibility = View.GONE
                return@launch
            } else {
                binding!!.biometricPayment.visibility = View.VISIBLE
            }
            // The row is disabled while the check runs so a tap cannot act on a switch that is
            // about to change. It is re-enabled at the end of every path that got this far.
            binding!!.biometricPayment.isEnabled = false
            showLoadingDialog()
            val identifier = biometricHelper.getIdentifier(UserSession.getInstance().userId)
            val platformEnabled = biometricHelper.checkEnable(identifier, "PAYMENT")
            if (!platformEnabled) {
                binding!!.paymentSwitch.isChecked = false
            } else {
                // Unwrap the API response, failing when the server reports no success
                runCatching {
                    // A null response makes !! throw inside runCatching. That failure is not an
                    // ApiResponseException, so it goes to the last branch below.
                    val response = RetrofitClient.instance.loginRegisterKTApi.checkBiometricState(identifier)!!
                    if (!response.success) {
                        throw ApiResponseException(response)
                    }
                    response.data!!
                }.onSuccess { states ->
                    val paymentStatus = states.firstOrNull { status ->
                        status.action_type == "PAYMENT"
                    }?.enabled ?: false
                    binding!!.paymentSwitch.isChecked = paymentStatus
                    if (paymentStatus) {
                        biometricHelper.setBiometricEnabled(identifier, "PAYMENT")
                    } else {
                        biometricHelper.setBiometricDisabled(identifier, "PAYMENT")
                    }
                }.onFailure { failure ->
                    if (failure is ApiResponseException) {
                        binding!!.paymentSwitch.isChecked = false
                        // Code 1210 clears all biometric state for this identifier through
                        // disableBiometric. Any other API error shows its message and clears only
                        // the "PAYMENT" flag.
                        when (failure.getResponseCode()) {
                            1210 -> {
                                biometricHelper.disableBiometric(identifier)
                            }
                            else -> {
                                showToast(failure.message)
                                biometricHelper.setBiometricDisabled(identifier, "PAYMENT")
                            }
                        }
                    } else {
                        // A failure that is not an API error leaves the local flag as it was,
                        // which is enabled on this path, so the switch stays checked to match it.
                        binding!!.paymentSwitch.isChecked = true
                        showToast(failure.message)
                        Logger.w("PaymentPasswordSettingsActivity", failure.message)
                    }
                }
            }

            binding!!.biometricPayment.isEnabled = true
            dismissLoadingDialog()
        }
    }

    /**
     * Reached only while the switch is checked. Cancel sets the switch back to checked, and
     * confirm hands off to turnOffBiometrics, which sets the switch from the server's answer.
     */
    private fun showDeactivateSheet() {
        val response = ConfirmBottomSheet.newInstance(
            getString(R.string.security_bio_payment_disable_dialog_title),
            getString(R.string.security_bio_payment_disable_dialog_desc)
        )
        response.show(supportFragmentManager, "DeactivateConfirmBottomSheet")
        response.setNegativeButton(getString(R.string.cancel)) { _, _ ->
            response.dismiss()
            binding?.paymentSwitch?.isChecked = true
        }
        response.setPositiveButton(getString(R.string.security_bio_disable_dialog_deactivate)) { _, _ ->
            response.dismiss()
            turnOffBiometrics()
        }
    }

    /**
     * Shown when the biometric row is tapped but no payment password exists yet. Confirm opens the
     * same set-password screen as the setPaymentPassword row.
     */
    private fun showSetPasswordSheet() {
        val response = ConfirmBottomSheet.newInstance(
            getString(R.string.security_payment_password_set_dialog_title),
            getString(R.string.security_payment_password_set_dialog_desc)
        )
        response.show(supportFragmentManager, "PasswordSetUpBottomSheet")
        response.setNegativeButton(getString(R.string.cancel)) { _, _ ->
            response.dismiss()
        }
        response.setPositiveButton(getString(R.string.security_set_payment_password)) { _, _ ->
            response.dismiss()
            ActivityNavigator.start(this, SetPaymentPasswordActivity.buildIntent(
                this, from = "payment_password_mine"
            ))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding!!.setPaymentPassword.setOnClickListener {
            ActivityNavigator.start(this, SetPaymentPasswordActivity.buildIntent(
                this, from = "payment_password_mine"
            ))
        }
        binding!!.changePaymentPassword.setOnClickListener {
            ActivityNavigator.start(this, VerifyOldPasswordActivity.createIntent(
                this, "MODIFY_PAYMENT_PASSWORD"
            ))
        }
        binding!!.resetPaymentPassword.setOnClickListener {
            ActivityNavigator.start(this, NewPasswordActivity.createIntent(
                this, "RETRIEVING_PAYMENT_PASSWORD"
            ))
        }
        // The switch decides the branch. When it is checked, the tap offers deactivation. When it
        // is unchecked, a payment password is required first, and then enrolled biometrics. Only
        // the NONE_ENROLLED status is tested here, so any other status still opens the password
        // dialog.
        binding!!.biometricPayment.setOnClickListener {
            if (binding!!.paymentSwitch.isChecked) {
                showDeactivateSheet()
            } else if (UserSession.getInstance().hasPaymentPassword()) {
                if (biometricHelper.getBiometricStatus() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                    binding!!.paymentSwitch.isChecked = false
                    showTipsSheet(getString(R.string.warm_tips), getString(R.string.biometric_error_none_enrolled_tips))
                } else {
                    paymentPasswordDialog = PaymentPasswordDialog.show(supportFragmentManager)
                }
            } else {
                binding!!.paymentSwitch.isChecked = false
                showSetPasswordSheet()
            }
        }

        // The refresh runs in the background, and onResume reads UserSession without waiting for
        // it to finish.
        lifecycleScope.launch {
            UserDataStore.refresh()
        }
    }

    /**
     * An empty password shows an error in the dialog and stops there. A non-empty one is
     * encrypted, and only the encrypted string moves on to verification and later steps.
     */
    override fun onPasswordEntered(password: String, extra: Bundle?) {
        if (password.isNotEmpty()) {
            val encode = PasswordEncryptor.encrypt(password.toCharArray())
            verifyPaymentPassword(encode)
        } else {
            paymentPasswordDialog?.setError(getString(R.string.account_assert_password_btc))
        }
    }

    /**
     * Runs on every return to this screen, for example after setting a password elsewhere. The
     * rows and the biometric state are therefore rebuilt from the current session each time.
     */
    override fun onResume() {
        super.onResume()
        if (UserSession.getInstance().hasPaymentPassword()) {
            binding!!.setPaymentPassword.visibility = View.GONE
            binding!!.changePaymentPassword.visibility = View.VISIBLE
            binding!!.resetPaymentPassword.visibility = View.VISIBLE
        } else {
            binding!!.setPaymentPassword.visibility = View.VISIBLE
            binding!!.changePaymentPassword.visibility = View.GONE
            binding!!.resetPaymentPassword.visibility = View.GONE
        }
        checkBiometricState()
    }

    /**
     * The nonce request must succeed before the prompt opens. The loading dialog is dismissed
     * before the prompt appears, and on a failed request the switch is unchecked. The password
     * passed in is the encrypted string from onPasswordEntered.
     */
    private fun openAuthenticate(password: String) {
        lifecycleScope.launch {
            showLoadingDialog()
            val identifier = biometricHelper.getIdentifier(UserSession.getInstance().userId)
            runCatching {
                val response = RetrofitClient.instance.loginRegisterKTApi.getBiometricNonce("PAYMENT", identifier)!!
                if (!response.success) {
                    throw ApiResponseException(response)
                }
                response.data!!
            }.onSuccess { response ->
                dismissLoadingDialog()
                biometricHelper.enablePaymentBiometric(
                    identifier,
                    object : BiometricAuthCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            super.onAuthenticationSucceeded(result)
                            // The public key and the signature use the same Base64 form: URL-safe,
                            // unpadded, on one line. A 32-byte value becomes 43 characters instead
                            // of 44.
                            // A key that is gone or unreadable is told like a failed signature.
                            val publicKey = runCatching {
                                Base64.encodeToString(
                                    BiometricCipher.getPublicKey(identifier).encoded,
                                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                                )
                            }.getOrElse { showToast(it.message); return }
                            // Identifier and nonce are joined with no separator. For example,
                            // identifier "u1" and nonce "n9" give "u1n9", and those bytes are what
                            // gets signed.
                            val message = "$identifier${response.nonce}"
                            runCatching {
                                Base64.encodeToString(
                                    BiometricCipher.sign(message.toByteArray(), identifier),
                                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                                )
                            }.onSuccess { sign ->
                                turnOnBiometricsPayment(publicKey, identifier, sign, password)
                            }.onFailure { failure ->
                                showToast(failure.message)
                            }
                        }

                        // Every prompt error unchecks the switch and shows the system's error
                        // text.
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            super.onAuthenticationError(errorCode, errString)
                            binding?.paymentSwitch?.isChecked = false
                            showToast(errString)
                        }

                        // Unchecks the switch and only logs, with no message shown to the user.
                        override fun onAuthenticationFailed() {
                            super.onAuthenticationFailed()
                            binding?.paymentSwitch?.isChecked = false
                            Logger.w("PaymentPasswordSettingsActivity", "onAuthenticationFailed")
                        }

                        // Errors reported by the helper itself also uncheck the switch and show
                        // the throwable's message.
                        override fun onError(throwable: Throwable) {
                            super.onError(throwable)
                            binding?.paymentSwitch?.isChecked = false
                            showToast(throwable.message)
                        }
                    }
                )
            }.onFailure { failure ->
                dismissLoadingDialog()
                showToast(failure.message)
                binding?.paymentSwitch?.isChecked = false
            }
        }
    }

    /**
     * The server is turned off first. The local "PAYMENT" flag is cleared only on success, so on
     * failure the flag is unchanged and the switch is checked again to match it. The returned data
     * is not used.
     */
    private fun turnOffBiometrics() {
        lifecycleScope.launch {
            showLoadingDialog()
            val identifier = biometricHelper.getIdentifier(UserSession.getInstance().userId)
            runCatching {
                val response = RetrofitClient.instance.loginRegisterKTApi.turnOffBiometrics("PAYMENT")!!
                if (!response.success) {
                    throw ApiResponseException(response)
                }
                response.data
            }.onSuccess {
                dismissLoadingDialog()
                showToast(getString(R.string.security_bio_payment_disabled))
                binding?.paymentSwitch?.isChecked = false
                biometricHelper.setBiometricDisabled(identifier, "PAYMENT")
            }.onFailure { failure ->
                dismissLoadingDialog()
                showToast(failure.message)
                binding?.paymentSwitch?.isChecked = true
                failure.printStackTrace()
            }
        }
    }

    /**
     * Sends the already encrypted password. On success the dialog is marked done and the same
     * string goes on to openAuthenticate. On failure the dialog shows the error and can take
     * another attempt.
     */
    private fun verifyPaymentPassword(password: String) {
        lifecycleScope.launch {
            showLoadingDialog()
            RetrofitClient.instance.request { api ->
                api.verifyPaymentPassword(password)
            }?.onSuccess {
                dismissLoadingDialog()
                paymentPasswordDialog?.setSuccess()
                openAuthenticate(password)
            }?.onFailure {
                dismissLoadingDialog()
                paymentPasswordDialog?.setError(it.message)
            }
        }
    }


    /**
     * Sends the public key, identifier, signature, action "PAYMENT" and the encrypted payment
     * password. The local flag is set only after the server accepts. API errors show the server
     * response's message, while other failures show the exception's message.
     */
    fun turnOnBiometricsPayment(publicKey: String, identifier: String, sign: String, password: String) {
        lifecycleScope.launch {
            showLoadingDialog()
            runCatching {
                val response = RetrofitClient.instance.loginRegisterKTApi.turnOnBiometrics(publicKey, identifier, sign, "PAYMENT", password)!!
                if (!response.success) {
                    throw ApiResponseException(response)
                }
                response.data
            }.onSuccess {
                dismissLoadingDialog()
                showToast(getString(R.string.security_bio_payment_enabled))
                binding?.paymentSwitch?.isChecked = true
                biometricHelper.setBiometricEnabled(identifier, "PAYMENT")
            }.onFailure { failure ->
                dismissLoadingDialog()
                binding?.paymentSwitch?.isChecked = false
                if (failure is ApiResponseException) {
                    showToast(failure.getResponse().message)
                    // Code 1206 clears only the platform-level flag. Codes 1207, 1209 and 1210
                    // clear all biometric state for the identifier. Any other code changes nothing
                    // locally beyond the unchecked switch.
                    when (failure.getResponseCode()) {
                        1206 -> {
                            biometricHelper.setPlatformBiometricDisabled(identifier)
                        }
                        1207,
                        1209,
                        1210 -> {
                            biometricHelper.disableBiometric(identifier)
                        }
                        else -> {}
                    }
                } else {
                    showToast(failure.message)
                }
            }
        }
    }
}
