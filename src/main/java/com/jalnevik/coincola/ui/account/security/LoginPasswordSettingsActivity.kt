/*
 * Lets the user set, change or reset the login password and switch biometric login on or off. Each
 * onResume picks which password rows to show from UserSession, then checkBiometricState syncs the
 * biometric switch with local key state and the server. Turning the switch on runs
 * openAuthenticate: it fetches a nonce, shows the biometric prompt, signs identifier plus nonce,
 * and passes the public key and signature to turnOnBiometricsLogin. Turning it off goes through
 * showDeactivateDialog and then turnOffBiometrics. Every path that does not end in success puts
 * the switch back to its earlier position.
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
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.support.base.BaseBindingActivityKT2
import com.jalnevik.coincola.support.biometric.BiometricAuthCallback
import com.jalnevik.coincola.support.biometric.BiometricCipher
import com.jalnevik.coincola.support.biometric.BiometricHelper
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.view.dialog.ConfirmBottomSheet
import com.jalnevik.coincola.databinding.ActivityLoginPasswordSettingsBinding
import kotlinx.coroutines.launch
import session.UserSession

class LoginPasswordSettingsActivity : BaseBindingActivityKT2<ActivityLoginPasswordSettingsBinding>() {

    /**
     * Set at the start of onCreate, before any listener or onResume can use it.
     */
    private lateinit var biometricHelper: BiometricHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        biometricHelper = BiometricHelper(this@LoginPasswordSettingsActivity)

        binding!!.changeLoginPassword.setOnClickListener {
            ActivityNavigator.start(
                this@LoginPasswordSettingsActivity, VerifyOldPasswordActivity.createIntent(
                    this@LoginPasswordSettingsActivity,
                    "MODIFY_LOGIN_PASSWORD"
                )
            )
        }
        binding!!.setLoginPassword.setOnClickListener {
            EventTracker2.track("set_login_password")
            ActivityNavigator.start(
                this@LoginPasswordSettingsActivity,
                Intent(this@LoginPasswordSettingsActivity, SettingLoginPasswordActivity::class.java)
            )
        }

        // Users with a verification method go to NewPasswordActivity in retrieval mode. Others go
        // to FindPasswordActivity.
        binding!!.resetLoginPassword.setOnClickListener {
            intent = if (UserSession.getInstance().hasVerificationMethod()) {
                NewPasswordActivity.createIntent(
                    this@LoginPasswordSettingsActivity,
                    "RETRIEVING_LOGIN_PASSWORD"
                )
            } else {
                Intent(this@LoginPasswordSettingsActivity, FindPasswordActivity::class.java)
            }
            ActivityNavigator.start(this@LoginPasswordSettingsActivity, intent)
        }
        binding!!.biometricSwitch.setOnClickListener {
            // isChecked is read as the position the tap just moved the switch to, so true means
            // the user is trying to turn biometric login on.
            if (binding!!.biometricSwitch.isChecked) {
                if (UserSession.getInstance().hasLoginPassword()) {
                    val biometricStatus = biometricHelper.getBiometricStatus()
                    // Only the "nothing enrolled" status is handled here, and any other status
                    // goes on to openAuthenticate. The switch is unchecked first so it does not
                    // stay on while the user is sent off to enroll.
                    if (biometricStatus == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                        binding!!.biometricSwitch.isChecked = false
                        showEnrollDialog(
                            getString(R.string.warm_tips),
                            getString(R.string.biometric_error_none_enrolled_tips))
                    } else {
                        this@LoginPasswordSettingsActivity.openAuthenticate()
                    }
                } else {
                    // Biometric login needs an existing login password. The switch is reverted and
                    // the user is asked to set a password instead.
                    binding!!.biometricSwitch.isChecked = false
                    showSetPasswordDialog()
                }
            } else {
                // Unchecking does not disable anything yet. The dialog decides, and its cancel
                // button checks the switch again.
                showDeactivateDialog()
            }
        }

        // The refresh runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch {
            UserDataStore.refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        // With a password, only change and reset are offered. Without one, only set is offered.
        if (UserSession.getInstance().hasLoginPassword()) {
            binding!!.setLoginPassword.visibility = View.GONE
            binding!!.changeLoginPassword.visibility = View.VISIBLE
            binding!!.resetLoginPassword.visibility = View.VISIBLE
        } else {
            binding!!.setLoginPassword.visibility = View.VISIBLE
            binding!!.changeLoginPassword.visibility = View.GONE
            binding!!.resetLoginPassword.visibility = View.GONE
        }
        // This runs on every resume, so the switch is re-synced after returning from system
        // enrollment or password setup.
        checkBiometricState()
    }

    /**
     * Hides the biometric row on devices without support. Otherwise it sets the switch from the
     * local enable flag and then from the server's LOGIN entry, keeping the local flag in line
     * with the server.
     */
    private fun checkBiometricState() {
        lifecycleScope.launch {
            if (biometricHelper.checkBiometricSupport()) {
                binding!!.biometricLogin.visibility = View.VISIBLE
                // The switch is disabled and a loading dialog is shown while the check runs. This
                // stops the user toggling it mid-sync. Both are undone once the check finishes.
                binding!!.biometricSwitch.isEnabled = false
                showLoadingDialog()

                val identifier = biometricHelper.getIdentifier(UserSession.getInstance().userId)
                // If the local flag says LOGIN is not enabled, the server is not asked and the
                // switch is simply turned off.
                val checkEnable = biometricHelper.checkEnable(identifier, "LOGIN")
                if (!checkEnable) {
                    binding!!.biometricSwitch.isChecked = false
                } else {
                    runCatching {
                        val response = RetrofitClient.instance.loginRegisterKTApi.checkBiometricState(identifier)!!
                        if (!response.success) {
                            throw ApiResponseException(response)
                        }
                        response.data!!
                    }.onSuccess { data ->
                        val enabled = data.firstOrNull { it.action_type == "LOGIN" }?.enabled ?: false
                        binding!!.biometricSwitch.isChecked = enabled
                        if (enabled) {
                            biometricHelper.setBiometricEnabled(identifier, "LOGIN")
                        } else {
                            biometricHelper.setBiometricDisabled(identifier, "LOGIN")
                        }
                    }.onFailure { e ->
                        if (e is ApiResponseException) {
                            // Response code 1210 clears all biometric state for this identifier,
                            // with no toast. Any other API error marks only LOGIN as disabled and
                            // shows the message. Both cases turn the switch off.
                            if (e.getResponseCode() == 1210) {
                                biometricHelper.disableBiometric(identifier)
                            } else {
                                biometricHelper.setBiometricDisabled(identifier, "LOGIN")
                                showToast(e.message)
                            }
                            binding!!.biometricSwitch.isChecked = false
                        } else {
                            // A failure that is not an API error keeps the switch on and leaves
                            // local state untouched, since the local flag already said enabled.
                            binding!!.biometricSwitch.isChecked = true
                            showToast(e.message)
                            Logger.w("LoginPasswordSettingsActivity", e.message)
                        }
                    }
                }
                binding!!.biometricSwitch.isEnabled = true
                dismissLoadingDialog()

            } else {
                binding!!.biometricLogin.visibility = View.GONE
            }
        }
    }

    /**
     * Explains that nothing is enrolled. On confirm, it opens the system enrollment screen that
     * fits the device's API level.
     */
    private fun showEnrollDialog(title: String, message: String) {
        val tipsDialog = ConfirmBottomSheet.newInstance(title, message)
        tipsDialog.show(supportFragmentManager, "TipsConfirmBottomSheet")


        tipsDialog.setPositiveButton(getString(R.string.password_input_dialog_confirm)) { _, _ ->
            tipsDialog.dismiss()

            try {
                val intent = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                        // Android 11+ 直接跳转
                        Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                    }

                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                        // Android 9~10
                        Intent(Settings.ACTION_FINGERPRINT_ENROLL)
                    }

                    else -> {
                        // 更早的版本打开安全设置页
                        Intent(Settings.ACTION_SECURITY_SETTINGS)
                    }
                }
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // 没有录入页时回退到安全设置页
                startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
        }
        tipsDialog.setNegativeButton(getString(R.string.cancel)) { _, _ ->
            tipsDialog.dismiss()
        }
    }

    /**
     * Shown when the switch is turned on with no login password. The positive button opens the
     * same screen as the set-password row.
     */
    private fun showSetPasswordDialog() {
        val bottomSheet = ConfirmBottomSheet.newInstance(
            getString(R.string.security_login_password_set_dialog_title),
            getString(R.string.security_login_password_set_dialog_desc)
        )
        bottomSheet.show(supportFragmentManager, "PasswordSetUpBottomSheet")

        bottomSheet.setNegativeButton(getString(R.string.cancel)) { _, _ ->
            bottomSheet.dismiss()
        }
        bottomSheet.setPositiveButton(getString(R.string.security_login_set)) { _, _ ->
            bottomSheet.dismiss()
            ActivityNavigator.start(this@LoginPasswordSettingsActivity, Intent(this@LoginPasswordSettingsActivity, SettingLoginPasswordActivity::class.java))
        }
    }

    /**
     * Confirms turning biometric login off. Only the positive button calls the server.
     */
    private fun showDeactivateDialog() {
        val bottomSheet = ConfirmBottomSheet.newInstance(
            getString(R.string.security_bio_login_disable_dialog_title),
            getString(R.string.security_bio_login_disable_dialog_desc)
        )
        bottomSheet.show(supportFragmentManager, "DeactivateConfirmBottomSheet")

        bottomSheet.setNegativeButton(getString(R.string.cancel)) { _, _ ->
            bottomSheet.dismiss()
            // The user's tap had already unchecked the switch, so cancelling restores it.
            binding?.biometricSwitch?.isChecked = true
        }
        bottomSheet.setPositiveButton(getString(R.string.security_bio_disable_dialog_deactivate)) { _, _ ->
            bottomSheet.dismiss()
            turnOffBiometrics()
        }
    }

    /**
     * The identifier is computed before the call because it is needed to clear the local LOGIN
     * flag once the server confirms.
     */
    private fun turnOffBiometrics() {
        lifecycleScope.launch {
            showLoadingDialog()
            val identifier = biometricHelper.getIdentifier(UserSession.getInstance().userId)
            runCatching {
                val response = RetrofitClient.instance.loginRegisterKTApi.turnOffBiometrics("LOGIN")!!
                if (!response.success) {
                    throw ApiResponseException(response)
                }
                response.data
            }.onSuccess {
                dismissLoadingDialog()
                showToast(getString(R.string.security_bio_login_disabled))
                // The local flag is cleared only after the server reports success. On failure the
                // switch returns to on.
                binding?.biometricSwitch?.isChecked = false
                biometricHelper.setBiometricDisabled(identifier, "LOGIN")
            }.onFailure { e ->
                dismissLoadingDialog()
                showToast(e.message)
                binding?.biometricSwitch?.isChecked = true
                e.printStackTrace()
            }
        }
    }

    /**
     * The nonce must come from the server before the prompt, because the prompt's success handler
     * signs it. If fetching the nonce fails, the prompt is never shown.
     */
    private fun openAuthenticate() {
        lifecycleScope.launch {
            showLoadingDialog()
            val identifier = biometricHelper.getIdentifier(UserSession.getInstance().userId)
            runCatching {
                val response = RetrofitClient.instance.loginRegisterKTApi.getBiometricNonce("LOGIN", identifier)!!
                if (!response.success) {
                    throw ApiResponseException(response)
                }
                response.data!!
            }.onSuccess { challenge ->
                dismissLoadingDialog()

                // The callbacks run after the loading dialog is dismissed. Every outcome except
                // success unchecks the switch.
                biometricHelper.enableLoginBiometric(identifier, object : BiometricAuthCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        try {
                            // The key and signature are both encoded as URL-safe Base64 without
                            // padding or line breaks, so each is one unbroken string.
                            val pubKey =
                                Base64.encodeToString(BiometricCipher.getPublicKey(identifier).encoded, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                            // The signed bytes are the identifier followed directly by the nonce,
                            // in UTF-8. For example, identifier "abc" and nonce "123" sign
                            // "abc123".
                            val signature =
                                BiometricCipher.sign((identifier + challenge.nonce).toByteArray(Charsets.UTF_8), identifier)
                            val signatureB64 = Base64.encodeToString(signature, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                            turnOnBiometricsLogin(pubKey, identifier, signatureB64)

                        } catch (e: Exception) {
                            binding?.biometricSwitch?.isChecked = false
                            showToast(e.message)
                            e.printStackTrace()
                        }
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        binding?.biometricSwitch?.isChecked = false
                        showToast(errString)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        binding?.biometricSwitch?.isChecked = false
                        showToast(e.message)
                    }

                    // BiometricPrompt calls this for each rejected attempt while the prompt stays
                    // open. Even so, the switch is unchecked on the first failure.
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        binding?.biometricSwitch?.isChecked = false
                        Logger.w("LoginPasswordSettingsActivity", "onAuthenticationFailed")
                    }
                })
            }.onFailure {
                dismissLoadingDialog()
                showToast(it.message)
                binding?.biometricSwitch?.isChecked = false
                it.printStackTrace()
            }
        }
    }

    /**
     * Registers the public key and signature with the server for LOGIN. The switch and the local
     * flag are set only if the server accepts.
     */
    private fun turnOnBiometricsLogin(pubKey: String, identifier: String, signature: String) {
        lifecycleScope.launch {
            showLoadingDialog()
            runCatching {
                val response = RetrofitClient.instance.loginRegisterKTApi.turnOnBiometrics(
                    pubKey,
                    identifier,
                    signature,
                    "LOGIN"
                )!!
                if (!response.success) {
                    throw ApiResponseException(response)
                }
                response.data
            }.onSuccess {
                showToast(getString(R.string.security_bio_login_enabled))
                binding?.biometricSwitch?.isChecked = true
                biometricHelper.setBiometricEnabled(identifier, "LOGIN")
                dismissLoadingDialog()
            }.onFailure { e ->
                dismissLoadingDialog()
                e.printStackTrace()
                binding?.biometricSwitch?.isChecked = false
                if (e is ApiResponseException) {
                    // API errors show the server's own message rather than the exception's.
                    showToast(e.getResponse().message)
                    // Codes 1207, 1209 and 1210 clear all local biometric state for the
                    // identifier. Code 1206 clears only the platform flag. Other codes just show
                    // the toast.
                    when (e.getResponseCode()) {
                        1207,
                            1209,
                            1210 -> {
                                biometricHelper.disableBiometric(identifier)
                            }
                        1206 -> {
                            biometricHelper.setPlatformBiometricDisabled(identifier)
                        }
                    }
                } else {
                    showToast(e.message)
                }
            }
        }
    }

}
